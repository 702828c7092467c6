/*
 * Supplies the fields the SDK sends with its requests: a timestamp in seconds, SDK title and
 * version from string resources, device model, OS release, ANDROID_ID and Wi-Fi MAC. It also
 * builds MD5 signs over concatenated values ending in the app key from ViewUtil. Missing device
 * ids come back as empty strings rather than null.
 */
package com.welriria.androidsdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public class ConstantUtil {

	public static String getTimestamp() {
		// Whole seconds since the epoch, truncated, e.g. 1234567 ms gives "1234".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static String getSdktitle(Context context) {
		return context.getString(ResourceUtil.getResourcesIdByName(context, "string", "sdktitle"));
	}

	public static String getSdkversion(Context context) {
		return context.getString(ResourceUtil.getResourcesIdByName(context, "string", "sdkversion"));
	}

	public static String getDevicetype() {
		return Build.MODEL;
	}

	public static String getDeviceversion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceudid(Context context) {
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return udid == null ? "" : udid;
	}

	public static String getDevicemac(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		// Any missing step, whether the Wi-Fi service, the connection info or the address, yields
		// an empty string.
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}

	/**
	 * 登录签名：timestamp + username + gameid + password + logintype + "android" + 密钥
	 */
	public static String getSign(String username, String gameid, String password, String logintype) {
		return MD5.encryption(getTimestamp() + username + gameid + password + logintype + "android" + ViewUtil.mAppKey);
	}

	/**
	 * 用户名校验签名：timestamp + username + gameid + 密钥
	 */
	public static String getSign(String username, String gameid) {
		return MD5.encryption(getTimestamp() + username + gameid + ViewUtil.mAppKey);
	}
}
