package com.welriria.sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the install tracker's host (an ad service, not rebuilt here), on 127.0.0.1 port 80
 * because the tracker's URLs name no port; stubs/server/hosts points the tracker's host name here.
 * GET /install answers the JSON TrackResponse.fromJson reads, built from the request (mv_campid is
 * the mobvista_campuuid sent, mv_time its time, retent 1); GET /retent answers 200; anything else 404.
 *
 * Run alone (as root, for port 80): java stubs/server/com/welriria/sdkserver/TrackingServer.java
 */
public class TrackingServer {

	private final HttpServer server;
	private int nextTrackingId = 1;

	public TrackingServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		new TrackingServer().start();
		System.out.println("Tracking host stand-in on 127.0.0.1:80");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String path = exchange.getRequestURI().getPath();
		String answer = null;
		if ("/install".equals(path)) {
			answer = "{\"retent\":1,\"mv_cb\":\"\",\"mv_country\":\"\",\"mv_tid\":\"" + nextTrackingId++
					+ "\",\"mv_time\":" + param(query, "time") + ",\"mv_campid\":\""
					+ param(query, "mobvista_campuuid") + "\",\"mv_days\":30}";
		} else if ("/retent".equals(path)) {
			answer = "ok";
		}
		byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String param(String query, String name) {
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}
}
