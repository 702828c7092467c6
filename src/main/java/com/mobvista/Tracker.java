/*
 * Static state and helpers for install and retention tracking. conversionTrack is the entry point:
 * it stores the context every preference helper uses, hands a schedule to TrackScheduler and
 * starts a RetentRunnable thread. Saved preferences carry state between passes: first-launch time,
 * last sent date, retent mode and reply JSON. The running flag and trackDays are shared in memory
 * between the worker threads and ResultHandler. buildTrackUrl assembles the signed device query
 * string, and shouldTrackToday decides whether a retention ping is due.
 */
package com.mobvista;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.tracking.scheduler.TrackScheduler;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Tracker {
	/**
	 * Set only by conversionTrack. getPreference, getFirstTime, getRetentMode and ResultHandler
	 * all read it, so they need conversionTrack to have run first.
	 */
	static Context context;
    static String firstTimeKey = "firstime";
    static String dateKey = "date";
    
    private static String logTag = "com.mobista.Tracker";
    /**
     * True while a tracking pass is in flight; RetentRunnable sets it, and RetentRunnable or
     * ResultHandler clears it.
     */
    static boolean running;	
    /**
     * Built during static initialization with Handler's no-argument constructor, so it is bound to
     * the Looper of the thread that first uses Tracker.
     */
    static Handler resultHandler = new ResultHandler();
    /**
     * Length of the retention window in days, reloaded from the saved reply before each mode 1
     * check.
     */
    static int trackDays;
    static String retentKey = "retent";
    
    static String getPreference(String key, String value){
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	return pref.getString(key, value);    	
    }
    
	static String buildTrackUrl(Context ctx, String campaignId) {
    	String url;
    	String pl = "android";
    	String os_version = Build.VERSION.RELEASE;
    	String phone_model = Tracker.urlEncode(Build.MODEL);
    	
    	try {
    		//系统版本号只保留前3个字符
    		if (os_version.length() > 3) {
				// Keeps only the first three characters, e.g. "4.4.2" becomes "4.4".
				os_version = os_version.substring(0, 3);
			}
    		
    		WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
    		String ip = "";
    		if(wifi.isWifiEnabled()){
	    		WifiInfo info = wifi.getConnectionInfo();
	    		int ipAddress = info.getIpAddress();
	    		// WifiInfo gives the IPv4 address as an int whose lowest byte is the first octet,
	    		// so bytes are read from low to high: 0x0101A8C0 gives 192.168.1.1.
	    		ip = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "."
	    				+ (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
    		}
    		
    		String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    		if (null == android_id || android_id.length() == 0) {
    			android_id = "";
			}
    		
    		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    		String imei = tm.getDeviceId();
    		
    		String mac = ((WifiManager)ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();  
    		if (null == mac) {
    			mac = "";
			}else{
				// Colons are removed and letters lowercased, e.g. "AA:BB:CC:00:11:22" becomes
				// "aabbcc001122".
				mac = mac.replaceAll(":", "").toLowerCase();
			}
    		
    		if (ctx instanceof Activity) {
    			Activity activity = (Activity)ctx;
        		DisplayMetrics metrics = new DisplayMetrics();
        		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        		int width = metrics.widthPixels;
        		int height = metrics.heightPixels;
        		StringBuilder screenSize = new StringBuilder();
        		screenSize.append(Integer.toString(width)).append("x").append(Integer.toString(height));
			}
    		
    		long now = System.currentTimeMillis();
    		// The first ten digits of the current millisecond count, which is whole seconds while
    		// that count has 13 digits.
    		String time = ("" + now).substring(0, 10);
    		String url_v = "mobvista_pl=%s&mobvista_campuuid=%s&mobvista_ip=%s&mobvista_devid=%s&mobvista_phoneid=%s&mobvista_mac=%s&mobvista_os=%s&mobvista_device=%s&mobvista_type=sdk&time=%s&sign=%s";
    		// The signature is the MD5 hex of campaignId, an underscore and that seconds value.
    		String sign = Tracker.md5(campaignId + "_" + time);
    		// Values fill the placeholders in order: platform, campaign, IP, Android ID, IMEI,
    		// MAC, OS version, model, time, sign. Only the model was URL-encoded beforehand.
    		url = String.format(url_v, pl, campaignId, ip, android_id, imei, mac, os_version, phone_model, time, sign);
    		
    		
    		return url;
    	}catch(Exception e){
    		e.printStackTrace();
    		
    		Log.e(logTag, String.valueOf(e.getMessage()));
    		
    		// On any exception, the unfilled template with its %s markers is returned instead of
    		// null.
    		url = "mobvista_pl=%s&mobvista_campuuid=%s&mobvista_ip=%s&mobvista_devid=%s&mobvista_phoneid=%s&mobvista_mac=%s&mobvista_os=%s&mobvista_device=%s&mobvista_type=sdk&time=%s&sign=%s";
    		return url;
    	}
	}
    
	static String urlEncode(String element){
		String result;
		try {
			// On any exception, the input is returned unchanged.
			result = URLEncoder.encode(element,"UTF-8");
		} catch (Exception e) {
			result = element;
		}
		return result;
	}
	
    
    static boolean shouldTrackToday(Context ctx){
    	long first = Tracker.getFirstTime();
    	// The window is checked only once a first time is saved. Days are whole, from integer
    	// division of milliseconds by 86400000. Example: a first launch 3.5 days ago gives 3,
    	// which passes when trackDays is 3 and fails when it is 2.
    	if(first > 0) {
    		long now = System.currentTimeMillis();
    		long openDays = (now - first) / 86400000;
    		if(openDays > trackDays)	return false;
    	}
    	
    	String last = Tracker.getPreference(dateKey, null);
    	// At most one ping per calendar day: one is due when no date is saved or the saved date
    	// differs from today's.
    	if(TextUtils.isEmpty(last) || !last.equals(Tracker.getTodayDate())) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    static int getRetentMode() {
    	// Defaults to 2, install tracking, until ResultHandler saves the server's retent value.
    	return PreferenceManager.getDefaultSharedPreferences(context).getInt(retentKey, 2);
    }
    
    private static String md5(String string) throws NoSuchAlgorithmException {
    	String str = string;
	    if (string != null) {
	    	MessageDigest digest = MessageDigest.getInstance("MD5");
	    	digest.update(string.getBytes());
	    	BigInteger number = new BigInteger(1, digest.digest());
	    	// BigInteger drops leading zeros, so the hex string is left-padded to 32 characters. A
	    	// digest whose first byte is 0x0f yields 31 digits and gets one '0' prepended. A null
	    	// input comes back as null.
	    	for (str = number.toString(16); str.length() < 32; str = "0" + str) {
	    	}
	    }
	    return str;
	}

    public static final int INSTALL_SUCCESS = 1;

    public static void conversionTrack(Context ctx, String campaignId) {
    	if(null == ctx)	return;
    	if(null == campaignId)	return;
    	Tracker.context = ctx;
    	// Passes the context and the values 120 and 2592000 to TrackScheduler. The tracking pass
    	// itself runs on a new thread, so the caller does not wait on network I/O.
    	TrackScheduler.schedule(ctx, 120, 2592000L);
    	new  Thread(new RetentRunnable(ctx, campaignId)).start();
    }
    
    static long getFirstTime(){
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	return pref.getLong(firstTimeKey, 0);     	
    }

    static String getTodayDate(){
    	DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// Uses a fixed GMT+08:00 zone with the default locale's medium style. The result is only
		// compared for equality with the stored dateKey value, so it has to stay stable between
		// calls.
		df.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return df.format(new Date());
    }    
}
