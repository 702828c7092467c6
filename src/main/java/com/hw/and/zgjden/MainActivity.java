/*
 * Bridges a Unity game to the ViewUtil SDK. The game calls the public methods such as initialize,
 * login and the pay variants. Each of these posts to the UI thread and forwards its arguments to
 * the matching ViewUtil call, sometimes packed into a JSON string first. Results come back through
 * the four observer interfaces this activity registers in onCreate. Every callback prefixes its
 * payload with its own name and a colon, then passes it to SendMessage, which delivers it to a
 * Unity game object.
 */
package com.hw.and.zgjden;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.welriria.androidsdk.direct.pay.IKXDirectPayObserver;
import com.welriria.androidsdk.interf.IKXResultObserver;
import com.welriria.androidsdk.pay.IKXPayObserver;
import com.welriria.androidsdk.platform.pay.IKXPlatformPayObserver;
import com.welriria.androidsdk.util.ViewUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity implements
		IKXResultObserver, IKXPayObserver, IKXPlatformPayObserver,
		IKXDirectPayObserver {

	/**
	 * Target of every callback: the Unity game object and the method on it that receives the
	 * string. UnitySendMessage finds both by name, so they must match what exists in the Unity
	 * scene.
	 */
	private static String UnityGameObjectName = "PlatFormSDKResponse";
	private static String UnityCallBackName = "Message";
	/**
	 * Set in onCreate and read later on the UI thread by initialize, so initialize relies on
	 * onCreate having run first.
	 */
	private Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The activity implements all four observer interfaces, and each registration here is what
		// ties one result kind to the callbacks at the bottom of the class.
		ViewUtil.registerIKXResultObserver(this);
		ViewUtil.registerIKXPayObserver(this);
		ViewUtil.registerIKXPlatformPayObserver(this);
		ViewUtil.registerIKXDirectPayObserver(this);
	}

	public void initialize(final String gameid, final String appversion,
			final String appKey, final String extradata) {
		Log.i("info", "---------initialize()");
		// Each bridge method posts its SDK call with runOnUiThread, which runs at once when
		// already on the UI thread and queues otherwise. The final parameters are what the
		// anonymous Runnable captures.
		runOnUiThread(new Runnable() {
			public void run() {
				ViewUtil
						.initialize(mContext, gameid, appversion, appKey, extradata);
				Log.i("initialize", "--------initialize-------");
				// The key hash is looked up for the fixed package name and only logged.
				String keyHash = ViewUtil.getKeyHash("com.hw.and.zgjden");
				Log.i("info", "---------------" + keyHash);
			}
		});
	}

	public void login(final String serverid, final int loginFlag,
			final String extradata) {
		Log.i("info", "---------login()");
		runOnUiThread(new Runnable() {
			public void run() {
				Log.i("info", "---------" + serverid);
				// Login channel switches go out as one JSON string,
				// {"kuaike":true,"fb":true,"naver":false,"google":false}. If a put failed, the
				// catch only prints the trace, and whatever was built so far is still sent.
				JSONObject jb = new JSONObject();
				try {
					jb.put("kuaike", true);
					jb.put("fb", true);
					jb.put("naver", false);
					jb.put("google", false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ViewUtil.login(serverid, jb.toString(), "login");
			}
		});
	}

	public void logout(final String userid, final String serverid,
			final String extradata) {
		Log.i("info", "---------logout()");
		runOnUiThread(new Runnable() {
			public void run() {
				ViewUtil.logout(userid, serverid, extradata);
			}
		});
	}

	public void addrole(final String userid, final String roleid,
			final String rolename, final String serverid, final String extradata) {
		Log.i("info", "---------addrole()");
		runOnUiThread(new Runnable() {
			public void run() {
				ViewUtil.addrole(userid, roleid, rolename, serverid, extradata);
			}
		});
	}

	public void iospay(final String userid, final String roleid,
			final String currency, final String amount, final String itemid,
			final String itemname, final String itemprice, final String coin,
			final String orderid, final String channe, final String serverid,
			final String extradata) {
		Log.i("info", "---------iospay()");
		runOnUiThread(new Runnable() {
			public void run() {
				// All twelve purchase fields are passed on unchanged and in the same order.
				ViewUtil.iospay(userid, roleid, currency, amount, itemid,
						itemname, itemprice, coin, orderid, channe, serverid,
						extradata);
			}
		});
	}

	public void pay(final String userid, final String roleid,
			final String serverid, final String remark, final String extradata) {
		Log.i("info", "---------pay()");
		runOnUiThread(new Runnable() {
			public void run() {
				ViewUtil.pay(userid, roleid, serverid, remark, extradata);
			}
		});
	}

	public void payInterface(final String userid, final String roleid,
			final String serverid, final String remark, final String amount,
			final String price, final String productid, final String roleName,
			final String appName, final String extradata) {
		Log.i("info", "---------payInterface()");
		runOnUiThread(new Runnable() {
			public void run() {
				// Builds the payment-channel picker settings: a title, three enable flags, one
				// direct channel with its title, and the product fields from the arguments. This
				// JSON string is the last argument ViewUtil.payInterface receives.
				JSONObject jb = new JSONObject();
				try {
					jb.put("interface_title", "Please select the rechange channel!");
					jb.put("google_payment_enable", true);
					jb.put("platform_payment_enable", true);
					jb.put("direct_payment_enable", true);
					jb.put("direct_platform_01", "mol_point_card");
					jb.put("direct_title", "Mol point");
					jb.put("amount", amount);
					jb.put("price", price);
					jb.put("productid", productid);
					jb.put("title", "pay");
					jb.put("roleName", roleName);
					jb.put("appName", appName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("info", "---------jb.toString():::    " + jb.toString());
				ViewUtil.payInterface(userid, roleid, serverid, remark, jb.toString());
			}
		});
	}

	public void payRequest(final String userid, final String roleid,
			final String serverid, final String remark, final String amount,
			final String price, final String productid, final String roleName,
			final String appName, final String extradata) {
		Log.i("info", "---------payRequest()");
		runOnUiThread(new Runnable() {
			public void run() {
				// Carries the same product fields as payInterface, but under the keys username and
				// appname and without the channel switches. Unlike payInterface, extradata goes on
				// as a separate argument.
				JSONObject jb = new JSONObject();
				try {
					jb.put("amount", amount);
					jb.put("price", price);
					jb.put("productid", productid);
					jb.put("title", "pay");
					jb.put("username", roleName);
					jb.put("appname", appName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("info", "---------jb.toString():::    " + jb.toString());
				ViewUtil
						.payRequest(userid, roleid, serverid, remark,
								jb.toString(), extradata);
			}
		});
	}

	public void weburl(final String userid, final String urltype,
			final String url, final String serverid) {
		Log.i("info", "---------weburl()");
		runOnUiThread(new Runnable() {
			public void run() {
				ViewUtil.weburl(userid, urltype, url, serverid);
			}
		});
	}

	/**
	 * Unity gets one string per result in the form name:payload, for example "loginResult:"
	 * followed by the SDK's text. The Unity side can split on the first colon to tell which
	 * callback fired.
	 */
	private void SendMessage(String message) {
		Log.i("info", "--------SendMessage():" + message);
		UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityCallBackName,
				message);
	}

	/**
	 * Each callback below only tags its payload with its own name before sending; they differ in
	 * nothing else.
	 */
	@Override
	public void directBillingResult(String directBillingResult) {
		SendMessage("directBillingResult:" + directBillingResult);
	}

	@Override
	public void platformBillingResult(String platformBillingResult) {
		SendMessage("platformBillingResult:" + platformBillingResult);
	}

	@Override
	public void billingResult(String billingResult) {
		SendMessage("billingResult:" + billingResult);
	}

	@Override
	public void addroleResult(String addroleResult) {
		SendMessage("addroleResult:" + addroleResult);
	}

	@Override
	public void iospayResult(String iospayResult) {
		SendMessage("iospayResult:" + iospayResult);
	}

	@Override
	public void loginResult(String loginResult) {
		SendMessage("loginResult:" + loginResult);
	}

	@Override
	public void logoutResult(String logoutResult) {
		SendMessage("logoutResult:" + logoutResult);
	}

	@Override
	public void startsResult(String startsResult) {
		SendMessage("startsResult:" + startsResult);
	}

}
