package com.mobvista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private static final String RETENT_1 = "{\"retent\":1,\"mv_cb\":\"cb\",\"mv_country\":\"KR\",\"mv_tid\":\"t9\","
			+ "\"mv_time\":1700000000,\"mv_campid\":\"camp7\",\"mv_days\":30}";

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Tracker.context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(Tracker.context);
	}

	@Test
	public void installReplyIsStoredByTheResultHandler() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/install", exchange -> {
			byte[] body = RETENT_1.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			LinkFetcher fetcher = new LinkFetcher();
			fetcher.handler = Tracker.resultHandler;
			new FetchTask(fetcher, "http://localhost:" + server.getAddress().getPort() + "/install?x=1").run();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop(0);
		}
		assertEquals(RETENT_1, prefs.getString("install_info", null));
		assertEquals(1, prefs.getInt("retent", 0));
		assertEquals(Tracker.getTodayDate(), prefs.getString("date", null));
		assertTrue(Tracker.getFirstTime() > 0);
	}

	@Test
	public void fromJsonReadsTheRetentionFieldsOnlyForRetent1() {
		TrackResponse retention = TrackResponse.fromJson(RETENT_1);
		assertEquals("camp7", retention.getCampaignId());
		assertEquals(30, retention.getDays());
		assertEquals("retent=1&mv_tid=t9&mv_cb=cb&mv_country=KR&mv_time=1700000000", retention.toQueryString());
		TrackResponse install = TrackResponse.fromJson("{\"retent\":2}");
		assertEquals(2, install.getRetent());
		assertNull(install.getCampaignId());
		assertNull(TrackResponse.fromJson("{\"retent\":1}"));
		assertNull(TrackResponse.fromJson("not json"));
	}

	@Test
	public void shouldTrackTodayOncePerDayWithinTrackDays() {
		prefs.edit().putLong("firstime", System.currentTimeMillis() - 10 * 86400000L).commit();
		Tracker.trackDays = 5;
		assertFalse(Tracker.shouldTrackToday(Tracker.context));
		Tracker.trackDays = 30;
		assertTrue(Tracker.shouldTrackToday(Tracker.context));
		prefs.edit().putString("date", Tracker.getTodayDate()).commit();
		assertFalse(Tracker.shouldTrackToday(Tracker.context));
	}
}
