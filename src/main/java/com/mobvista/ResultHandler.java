/*
 * Receives fetch results on the Looper it is bound to and clears the shared running flag. When a
 * reply arrived, it saves it into default shared preferences: the first-launch time once, the raw
 * JSON, the retent mode and today's date.
 */
package com.mobvista;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

final class ResultHandler extends Handler {

	@Override
	public final void handleMessage(Message msg) {
		if (Tracker.INSTALL_SUCCESS == msg.what) {
			// Cleared before the null check, so an empty reply still lets the next pass start.
			Tracker.running = false;
			TrackResponse response = (TrackResponse) msg.obj;
			if (response != null) {

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Tracker.context);
				SharedPreferences.Editor editor = prefs.edit();
				//保存首次启动时间
				if(Tracker.getFirstTime() <= 0){
					// Only the first saved reply sets this time; shouldTrackToday counts its
					// tracking window from it.
					long now = System.currentTimeMillis();
					editor.putLong(Tracker.firstTimeKey, now);
					editor.commit();
				}
				
				//保存request回来得json
				editor.putString("install_info", response.getJson());
				editor.commit();

				//保存retent, 1，需要进行留存统计，2，需要进行渠道匹配结果统计
				editor.putInt(Tracker.retentKey, response.getRetent());
				editor.commit();
				
				// Stamping today here makes shouldTrackToday return false for the rest of the day,
				// so no retention ping follows the install on the same day.
				String lastDate = PreferenceManager.getDefaultSharedPreferences(Tracker.context).getString(Tracker.dateKey, null);
				String today = Tracker.getTodayDate();
				if(!today.equals(lastDate)){
					editor.putString(Tracker.dateKey, today);
					editor.commit();
				}
			}
		}
	}
}
