/*
 * Does one tracking pass on a background thread, choosing by the stored retent mode. In mode 2,
 * the default until a reply is saved, it starts the install fetch through LinkFetcher. In mode 1
 * it reloads the saved reply and, when shouldTrackToday allows, sends a retention GET itself and
 * records today's date on status 200. The static running flag stops a second pass from starting
 * while one is under way. Any other mode value does nothing.
 */
package com.mobvista;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

final class RetentRunnable  implements Runnable {

	private final Context context;
	private final String campaign;

	RetentRunnable(Context context, String campaign) {
		this.context = context;
		this.campaign = campaign;
	}

	public final void run() {
		int retent = Tracker.getRetentMode();
		
		// 2：安装统计，1：留存统计
		if(retent == 2) {
			if(!Tracker.running){
				// Set here and cleared by ResultHandler when FetchTask reports, with or without a
				// reply.
				Tracker.running = true;
				String url_v = Tracker.buildTrackUrl(context, campaign);
				LinkFetcher fetcher = new LinkFetcher();
				fetcher.startTracking(url_v, Tracker.resultHandler);
			}
		} else if (retent == 1){
			if(!Tracker.running){
				Tracker.running = true;
				
				String params = Tracker.getPreference("install_info", "{}");
				TrackResponse response = TrackResponse.fromJson(params);
				// trackDays must be loaded before shouldTrackToday, which compares the days since
				// first launch against it.
				Tracker.trackDays = response.getDays();	
				
				boolean sent = Tracker.shouldTrackToday(context);
		    	
		    	// Either the window is over or today's ping is already recorded, so the flag is
		    	// released for a later pass.
		    	if(!sent){
		    		Tracker.running = false;
		    		return;
		    	}
				
				String url_v = Tracker.buildTrackUrl(context, response.getCampaignId());
				// Device parameters from buildTrackUrl come first, then the saved reply's fields,
				// e.g. ...&time=...&sign=...&retent=1&mv_tid=...&mv_time=...
				StringBuilder retentUrl = new StringBuilder("http://link.mobvista.com/retent?").append(url_v).append("&").append(response.toQueryString());

				HttpClient http_client = new DefaultHttpClient();
				HttpGet http_get = new HttpGet(retentUrl.toString());
				http_client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				try {
					HttpResponse http_response = http_client.execute(http_get);
					// Cleared as soon as the server answers, whatever the status.
					Tracker.running = false;
					if (http_response.getStatusLine().getStatusCode() == 200) {
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Tracker.context);
						SharedPreferences.Editor editor = prefs.edit();
		
						String lastDate = PreferenceManager.getDefaultSharedPreferences(Tracker.context).getString(Tracker.dateKey, null);
						String today = Tracker.getTodayDate();
						// Only a 200 stamps today's date, so after a failed ping a later pass the
						// same day tries again.
						if(!today.equals(lastDate)){
							editor.putString(Tracker.dateKey, today);
							editor.commit();
						}
					} 
					
				} catch (Exception e) {
					e.printStackTrace();
					Tracker.running = false;
				} finally {
					http_client.getConnectionManager().shutdown();
				}
			}
		}
	}
}
