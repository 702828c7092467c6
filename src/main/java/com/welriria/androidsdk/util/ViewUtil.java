/*
 * Static entry point the game calls. initialize stores ids, the app key, preferences and URLs from
 * string resources, and every later call reads these fields, so initialize must run first. Results
 * come back through four observer slots that must be registered beforehand, because initialize
 * itself reports startsResult. Login and pay calls open SDK screens through startScreen. addrole
 * and iospay post signed requests on a background thread and deliver ok or fail on the main
 * looper.
 */
package com.welriria.androidsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.facebook.Session;
import com.welriria.androidsdk.bean.LoginResultBean;
import com.welriria.androidsdk.direct.pay.IKXDirectPayObserver;
import com.welriria.androidsdk.interf.IKXResultObserver;
import com.welriria.androidsdk.pay.IKXPayObserver;
import com.welriria.androidsdk.pay.PayActivity;
import com.welriria.androidsdk.pay.PayRequestActivity;
import com.welriria.androidsdk.pay.ProductBean;
import com.welriria.androidsdk.platform.pay.IKXPlatformPayObserver;
import com.welriria.androidsdk.ui.LoginAgainActivity;
import com.welriria.androidsdk.ui.LoginWelcomeActivity;
import com.welriria.androidsdk.ui.PayInterfaceActivity;
import com.welriria.androidsdk.ui.UrlShowActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * SDK入口：游戏方通过MainActivity调用这里的静态方法，结果经注册的观察者返回
 */
public class ViewUtil {

	/**
	 * Every SDK screen is started from this context, and startScreen adds NEW_TASK when it is not
	 * an Activity.
	 */
	public static Context mContext;
	/**
	 * mServerid is set only by login, and mAppKey ends every request sign.
	 */
	public static String mGameid, mServerid, mAppversion, mAppKey, mF;
	public static String appsflyerid = "";
	/**
	 * Holds the values from the latest login and pay calls, which are appended to their results. A
	 * newer call overwrites the value that an earlier flow will report.
	 */
	public static String login_extradata, pay_extradata;
	// 游戏方传入的登录方式开关，如 {"kuaike":true,"fb":true}
	public static String loginFlags;
	/**
	 * Default shared preferences, holding currentuser, username, cookie and quick_times.
	 */
	public static SharedPreferences sp;

	/**
	 * Each observer has a single slot, and registering again replaces the previous one. Notifying
	 * while a slot is still null throws a NullPointerException.
	 */
	private static IKXResultObserver mResultObserver;
	private static IKXPayObserver mPayObserver;
	private static IKXPlatformPayObserver mPlatformPayObserver;
	private static IKXDirectPayObserver mDirectPayObserver;

	public static void registerIKXResultObserver(IKXResultObserver observer) {
		mResultObserver = observer;
	}

	public static void registerIKXPayObserver(IKXPayObserver observer) {
		mPayObserver = observer;
	}

	public static void registerIKXPlatformPayObserver(IKXPlatformPayObserver observer) {
		mPlatformPayObserver = observer;
	}

	public static void registerIKXDirectPayObserver(IKXDirectPayObserver observer) {
		mDirectPayObserver = observer;
	}

	public static void initialize(Context context, String gameid, String appversion, String appKey, String extradata) {
		mContext = context;
		mGameid = gameid;
		mAppversion = appversion;
		mAppKey = appKey;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		IapUtils.BASE_URL = getString("base_url");
		IapUtils.NOTICE_URL = IapUtils.BASE_URL + "sdk.notice.php";
		IapUtils.base64EncodedPublicKey = getString("base64_encoded_public_key");
		mF = getString("f");
		// The result observer must already be registered, because initialize reports through it
		// before returning.
		mResultObserver.startsResult("ok:" + extradata);
	}

	/**
	 * Reads mContext, so it only works after initialize has set it.
	 */
	private static String getString(String name) {
		return mContext.getString(ResourceUtil.getResourcesIdByName(mContext, "string", name));
	}

	/**
	 * Returns the Base64 SHA-1 digest of the package's first signing certificate. It returns an
	 * empty string when there is no signature or any step throws.
	 */
	public static String getKeyHash(String packageName) {
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (info.signatures == null || info.signatures.length == 0) {
				return "";
			}
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(info.signatures[0].toByteArray());
			return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void login(String serverid, String loginFlagsJson, String extradata) {
		mServerid = serverid;
		loginFlags = loginFlagsJson;
		login_extradata = extradata;
		String currentuser = sp.getString("currentuser", "");
		// Any saved currentuser, even one with only a name, opens the re-login screen. logout
		// clears it.
		if (!"".equals(currentuser)) {
			startScreen(new Intent(mContext, LoginAgainActivity.class));
		} else {
			startScreen(new Intent(mContext, LoginWelcomeActivity.class));
		}
	}

	public static void logout(String userid, String serverid, String extradata) {
		// Clearing currentuser sends the next login to LoginWelcomeActivity. The separate username
		// and cookie keys remain.
		sp.edit().remove("currentuser").commit();
		// Also closes any open Facebook session and clears its cached token.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		// Reports ok without any server call, and userid and serverid are not used.
		mResultObserver.logoutResult("ok:" + extradata);
	}

	public static void addrole(String userid, String roleid, String rolename, String serverid, String extradata) {
		String timestamp = ConstantUtil.getTimestamp();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("timestamp", timestamp));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("roleid", roleid));
		params.add(new BasicNameValuePair("rolename", rolename));
		params.add(new BasicNameValuePair("gameid", mGameid));
		params.add(new BasicNameValuePair("serverid", serverid));
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(mContext)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(mContext)));
		// The sign covers timestamp, userid, roleid, gameid and serverid, then the key. rolename
		// is sent but not signed.
		params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + userid + roleid + mGameid + serverid + mAppKey)));
		// what 1 routes the result to addroleResult, and success reports ok:extradata.
		request("sdk.addrole.php", params, 1, "ok:" + extradata, extradata);
	}

	public static void iospay(String userid, String roleid, String currency, String amount, String itemid,
			String itemname, String itemprice, String coin, String orderid, String channe, String serverid,
			String extradata) {
		String timestamp = ConstantUtil.getTimestamp();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("timestamp", timestamp));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("roleid", roleid));
		params.add(new BasicNameValuePair("gameid", mGameid));
		params.add(new BasicNameValuePair("serverid", serverid));
		params.add(new BasicNameValuePair("platform", channe));
		params.add(new BasicNameValuePair("orderid", orderid));
		params.add(new BasicNameValuePair("productid", itemid));
		params.add(new BasicNameValuePair("description", itemname));
		params.add(new BasicNameValuePair("price", itemprice));
		params.add(new BasicNameValuePair("amount", amount));
		params.add(new BasicNameValuePair("currency", currency));
		params.add(new BasicNameValuePair("gold", coin));
		// The order id is sent as both orderid and callback, and the timestamp as both timestamp
		// and paytime.
		params.add(new BasicNameValuePair("callback", orderid));
		params.add(new BasicNameValuePair("paytime", timestamp));
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(mContext)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(mContext)));
		// The timestamp appears twice in the sign, at the start and after coin, matching its two
		// uses above.
		params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + userid + roleid + mGameid + serverid + channe
				+ orderid + itemid + amount + currency + coin + timestamp + mAppKey)));
		// what 2 routes the result to iospayResult, and success reports orderid:extradata.
		request("sdk.payok.php", params, 2, orderid + ":" + extradata, extradata);
	}

	/**
	 * 后台线程请求，在主线程把结果交给观察者：what 1 addroleResult，what 2 iospayResult
	 */
	private static void request(final String page, final List<BasicNameValuePair> params, final int what,
			final String okResult, final String extradata) {
		// Bound to the main looper, so observers run on the UI thread whichever thread called
		// addrole or iospay.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					mResultObserver.addroleResult((String) msg.obj);
				} else {
					mResultObserver.iospayResult((String) msg.obj);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				// Starts as fail, so a thrown IOException and a reply whose first segment is not
				// "ok" both report fail:extradata.
				String result = "fail:" + extradata;
				try {
					// Always sends a POST. The what value only chooses the callback.
					String info = HttpTool.getRequestInfo(IapUtils.BASE_URL + page, params, 1);
					if ("ok".equals(info.split(":")[0])) {
						result = okResult;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				handler.sendMessage(handler.obtainMessage(what, result));
			}
		}.start();
	}

	public static void pay(String userid, String roleid, String serverid, String remark, String extradata) {
		// pay and payRequest keep extradata in a static field, while payInterface passes it in the
		// intent instead.
		pay_extradata = extradata;
		Intent intent = new Intent(mContext, PayActivity.class);
		intent.putExtra("userid", userid);
		intent.putExtra("roleid", roleid);
		intent.putExtra("serverid", serverid);
		intent.putExtra("remark", remark);
		startScreen(intent);
	}

	public static void payInterface(String userid, String roleid, String serverid, String remark, String extradata) {
		Intent intent = new Intent(mContext, PayInterfaceActivity.class);
		intent.putExtra("userid", userid);
		intent.putExtra("roleid", roleid);
		intent.putExtra("serverid", serverid);
		intent.putExtra("remark", remark);
		intent.putExtra("extradata", extradata);
		startScreen(intent);
	}

	public static void payRequest(String userid, String roleid, String serverid, String remark, String payRequest,
			String extradata) {
		pay_extradata = extradata;
		Intent intent = new Intent(mContext, PayRequestActivity.class);
		intent.putExtra("userid", userid);
		intent.putExtra("roleid", roleid);
		intent.putExtra("serverid", serverid);
		intent.putExtra("remark", remark);
		intent.putExtra("payRequest", payRequest);
		startScreen(intent);
	}

	public static void weburl(String userid, String urltype, String url, String serverid) {
		// Each value is URL-encoded, e.g. urltype "a b" becomes "a+b", and a null value is sent as
		// an empty parameter.
		if (url == null || "".equals(url)) {
			url = IapUtils.BASE_URL + "sdk.weburl.php?urltype=" + encode(urltype) + "&userid=" + encode(userid)
					+ "&gameid=" + encode(mGameid) + "&serverid=" + encode(serverid);
		}
		Intent intent = new Intent(mContext, UrlShowActivity.class);
		intent.putExtra("url", url);
		startScreen(intent);
	}

	static String encode(String value) {
		try {
			// UTF-8 is always supported, so the catch branch, which returns the raw value, is not
			// expected to run.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			return value;
		}
	}

	/**
	 * mContext不是Activity时需要FLAG_ACTIVITY_NEW_TASK
	 */
	public static void startScreen(Intent intent) {
		// Android requires a new task flag when an activity is started from a non-Activity context
		// such as the application.
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
	}

	public static void notifyLoginResult(String result) {
		mResultObserver.loginResult(result);
	}

	public static void notifybillingResult(String result) {
		mPayObserver.billingResult(result);
	}

	public static void notifyPlatformbillingResult(String result) {
		mPlatformPayObserver.platformBillingResult(result);
	}

	public static void notifyDirectbillingResult(String result) {
		mDirectPayObserver.directBillingResult(result);
	}

	public static void saveUsernameAndCookie(LoginResultBean loginResultBean) {
		sp.edit().putString("username", loginResultBean.getUsername())
				.putString("cookie", loginResultBean.getCookie()).commit();
	}

	/**
	 * 本工程不带支付统计服务，只记日志
	 */
	public static void TrackPayment(ProductBean productBean) {
		// For store products the micros and currency fields are empty strings, because the
		// IapUtils store rows leave them blank.
		Log.i("info", "TrackPayment: " + productBean.getProductId() + " " + productBean.getPrice_amount_micros() + " "
				+ productBean.getPrice_currency_code());
	}
}
