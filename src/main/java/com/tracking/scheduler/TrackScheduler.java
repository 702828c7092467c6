/*
 * Starts one background timer that, every intervalSeconds, reads the install_info JSON from
 * default shared preferences and reports its campaign id through Tracker.conversionTrack. It stops
 * itself on the first tick after durationSeconds have passed since the first schedule call.
 */
package com.tracking.scheduler;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mobvista.TrackResponse;
import com.mobvista.Tracker;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 游戏运行期间按间隔重复留存统计，直到首次调用后durationSeconds为止
 */
public class TrackScheduler {

	/**
	 * Null until the first schedule call and never set back to null, so any later call returns
	 * early, even after the timer has shut down.
	 */
	private static ScheduledExecutorService executor;

	public static synchronized void schedule(final Context context, int intervalSeconds, long durationSeconds) {
		if (executor != null) {
			return;
		}
		final long end = System.currentTimeMillis() + durationSeconds * 1000;
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				// The deadline is checked at the start of each tick, so the first tick past end
				// shuts the executor down instead of reporting.
				if (System.currentTimeMillis() > end) {
					executor.shutdown();
					return;
				}
				// A missing or empty install_info, or fromJson returning null, skips only this
				// tick, and the timer keeps running.
				String installInfo = PreferenceManager.getDefaultSharedPreferences(context).getString("install_info", null);
				if (!TextUtils.isEmpty(installInfo)) {
					TrackResponse response = TrackResponse.fromJson(installInfo);
					if (response != null) {
						Tracker.conversionTrack(context, response.getCampaignId());
					}
				}
			}
		}, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
	}
}
