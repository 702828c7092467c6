package com.mobvista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.hw.and.zgjden.EngineHost;
import com.welriria.sdkserver.TrackingServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	/**
	 * A retent 1 reply with all its retention fields; the parsing test reads campaign, days and
	 * the query string from it.
	 */
	private static final String RETENT_1 = "{\"retent\":1,\"mv_cb\":\"cb\",\"mv_country\":\"KR\",\"mv_tid\":\"t9\","
			+ "\"mv_time\":1700000000,\"mv_campid\":\"camp7\",\"mv_days\":30}";

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The tests hand Tracker.context to the tracker, and prefs comes from the same context, so
		// reads see what the tracker stored.
		Tracker.context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(Tracker.context);
	}

	@Test
	public void conversionTrackStoresTheInstallThenSendsTheDailyRetention() throws Exception {
		Tracker.conversionTrack(Tracker.context, "camp7");
		// Waits up to about 10 seconds (10000 steps of 1 ms) for the run to start, so the await
		// below cannot pass before it began.
		for (int i = 0; i < 10000 && !Tracker.running; i++) {
			Thread.sleep(1);
		}
		EngineHost.await(() -> !Tracker.running); // the install request found no host: it may be tried again
		TrackingServer trackingHost = new TrackingServer();
		trackingHost.start();
		try {
			Tracker.conversionTrack(Tracker.context, "camp7");
			String installInfo = EngineHost.await(() -> prefs.getString("install_info", null));
			assertEquals("camp7", TrackResponse.fromJson(installInfo).getCampaignId());
			assertEquals(1, prefs.getInt("retent", 0));
			assertTrue(Tracker.getFirstTime() > 0);
			// With no stored date, shouldTrackToday passes again, so the next call sends the
			// retention and writes today's date.
			prefs.edit().remove("date").commit();
			Tracker.conversionTrack(Tracker.context, "camp7");
			assertEquals(Tracker.getTodayDate(), EngineHost.await(() -> prefs.getString("date", null)));
		} finally {
			trackingHost.stop();
		}
	}

	@Test
	public void fromJsonReadsTheRetentionFieldsOnlyForRetent1() {
		TrackResponse retention = TrackResponse.fromJson(RETENT_1);
		assertEquals("camp7", retention.getCampaignId());
		assertEquals(30, retention.getDays());
		// mv_campid and mv_days are read into getters but are not part of the query string.
		assertEquals("retent=1&mv_tid=t9&mv_cb=cb&mv_country=KR&mv_time=1700000000", retention.toQueryString());
		TrackResponse install = TrackResponse.fromJson("{\"retent\":2}");
		assertEquals(2, install.getRetent());
		assertNull(install.getCampaignId());
		// retent 1 without its fields parses to null, as does text that is not JSON, while retent
		// 2 alone parses with no campaign.
		assertNull(TrackResponse.fromJson("{\"retent\":1}"));
		assertNull(TrackResponse.fromJson("not json"));
	}

	@Test
	public void shouldTrackTodayOncePerDayWithinTrackDays() {
		// The first time is 10 days back: a 5-day window is over, a 30-day one is not, until
		// today's date is stored.
		prefs.edit().putLong("firstime", System.currentTimeMillis() - 10 * 86400000L).commit();
		Tracker.trackDays = 5;
		assertFalse(Tracker.shouldTrackToday(Tracker.context));
		Tracker.trackDays = 30;
		assertTrue(Tracker.shouldTrackToday(Tracker.context));
		prefs.edit().putString("date", Tracker.getTodayDate()).commit();
		assertFalse(Tracker.shouldTrackToday(Tracker.context));
	}
}
