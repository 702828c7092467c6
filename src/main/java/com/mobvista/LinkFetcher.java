/*
 * Sends the install-tracking GET request. startTracking stores the result handler, then queues a
 * FetchTask with zero delay on a static single-thread scheduled executor, so requests from all
 * instances run one at a time. fetchUrl makes the blocking HTTP call and returns the body only for
 * status 200, otherwise null.
 */
package com.mobvista;

import android.os.Handler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 * 获取MobVista跟踪的客户端
 * </p>
 * 
 */
public final class LinkFetcher {

	/**
	 * Static, so every LinkFetcher shares this one worker thread.
	 */
	private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1); 

	/**
	 * Read by FetchTask once the fetch ends; startTracking sets it before scheduling the task.
	 */
	Handler handler;
	
	static String fetchUrl(String url) {
		HttpClient http_client = new DefaultHttpClient();
		HttpGet http_get = new HttpGet(url);
		// Connection timeout is given in milliseconds, so 10000 is ten seconds.
		http_client.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		
		try {
			HttpResponse response = http_client.execute(http_get);
			System.out.println(response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally, so each call's client is shut down whether it returned a body, got
			// another status or threw.
			http_client.getConnectionManager().shutdown();
		}
		return null;
	}

	public final void startTracking(String url_v, Handler resultHandler) {

		this.handler = resultHandler;

		// url_v is appended as it is, so it must already be an encoded query string like the one
		// buildTrackUrl returns.
		String url = "http://link.mobvista.com/install?" + url_v;
		executor.schedule(new FetchTask(this, url), 0, TimeUnit.SECONDS);  
	}
	
}
