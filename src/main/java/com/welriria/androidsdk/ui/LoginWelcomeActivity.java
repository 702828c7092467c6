/*
 * Entry login screen offering quick guest login, account login and registration, plus static
 * helpers that the other login screens reuse. loginParams builds the common device fields, and
 * login posts them to sdk.login.php on a new thread and answers through a Handler.
 * handleLoginResult parses the reply, notifies the game, saves the user and finishes the screen.
 * closeLogin reports failure, and toast shows a string resource by name.
 */
package com.welriria.androidsdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.welriria.androidsdk.bean.LoginResultBean;
import com.welriria.androidsdk.util.ConstantUtil;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.NetTool;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录欢迎页：快速登录（游客）、账号登录、注册
 */
public class LoginWelcomeActivity extends Activity {

	// 登录错误码对应的提示
	private static final String[][] LOGIN_ERRORS = { { "1", "signature_failed" }, { "2", "timestamp_expires" },
			{ "3", "parameter_not_formatted" }, { "4", "user_locked" }, { "5", "illegal_user" }, { "6", "u_p_not_pass" },
			{ "7", "cookie_fail" }, { "8", "password_error_five" }, { "9", "phone_not_land" },
			{ "11", "account_not_activated" }, { "998", "sdk_disabled" }, { "999", "system_abnormality" } };

	/**
	 * Only quickLogin sends requests from this screen, so every reply here is handled as a guest
	 * login with kuaike true.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				handleLoginResult(LoginWelcomeActivity.this, (String) msg.obj, true);
			} else {
				toast(LoginWelcomeActivity.this, "network_not_good");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "login_welcome"));
		View quickLogin = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "quick_login_button"));
		boolean kuaike = false;
		try {
			// loginFlags comes from ViewUtil.login. A null value, malformed JSON or a missing or
			// false kuaike key leaves the quick login button hidden.
			kuaike = ViewUtil.loginFlags != null && new JSONObject(ViewUtil.loginFlags).optBoolean("kuaike");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		quickLogin.setVisibility(kuaike ? View.VISIBLE : View.GONE);
		quickLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				quickLogin();
			}
		});
		findViewById(ResourceUtil.getResourcesIdByName(this, "id", "account_login_button")).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LoginWelcomeActivity.this, LoginActivity.class);
						// Prefills the account screen with the last saved username, which carries
						// the kuaike prefix after a guest login.
						intent.putExtra("username", ViewUtil.sp.getString("username", ""));
						startActivity(intent);
						finish();
					}
				});
		findViewById(ResourceUtil.getResourcesIdByName(this, "id", "register_button")).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(LoginWelcomeActivity.this, RegisterActivity.class));
						finish();
					}
				});
		findViewById(ResourceUtil.getResourcesIdByName(this, "id", "image_close_welcome")).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						closeLogin(LoginWelcomeActivity.this);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeLogin(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void quickLogin() {
		if (!NetTool.isNetworkAvailable(this)) {
			toast(this, "network_unavailable");
			return;
		}
		// The device ANDROID_ID is sent as the username for logintype 3, and it is empty when the
		// system returns none.
		String udid = ConstantUtil.getDeviceudid(this);
		final List<BasicNameValuePair> params = loginParams(this, "3", udid);
		params.add(new BasicNameValuePair("password", ""));
		// Signed with an empty password and logintype "3", matching the empty password field added
		// just above.
		params.add(new BasicNameValuePair("sign", ConstantUtil.getSign(udid, ViewUtil.mGameid, "", "3")));
		toast(this, "loging");
		login(params, handler);
	}

	/**
	 * 登录请求的公共参数（与LoginActivity相同的设备信息）
	 */
	static List<BasicNameValuePair> loginParams(Context context, String logintype, String username) {
		// The order matters: timestamp must stay at index 0 because LoginAgainActivity reads it
		// back with params.get(0) to build its sign.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("timestamp", ConstantUtil.getTimestamp()));
		params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
		params.add(new BasicNameValuePair("serverid", ViewUtil.mServerid));
		params.add(new BasicNameValuePair("logintype", logintype));
		params.add(new BasicNameValuePair("device", "android"));
		params.add(new BasicNameValuePair("devicetype", ConstantUtil.getDevicetype()));
		params.add(new BasicNameValuePair("deviceversion", ConstantUtil.getDeviceversion()));
		params.add(new BasicNameValuePair("deviceudid", ConstantUtil.getDeviceudid(context)));
		params.add(new BasicNameValuePair("devicemac", ConstantUtil.getDevicemac(context)));
		params.add(new BasicNameValuePair("deviceidfa", "-1"));
		params.add(new BasicNameValuePair("appversion", ViewUtil.mAppversion));
		// appsflyerid starts as an empty string in ViewUtil, so it is sent empty until something
		// assigns it.
		params.add(new BasicNameValuePair("appsflyerid", ViewUtil.appsflyerid));
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(context)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(context)));
		params.add(new BasicNameValuePair("username", username));
		return params;
	}

	/**
	 * sdk.login.php：应答为what 1，网络异常为what 2
	 */
	static void login(final List<BasicNameValuePair> params, final Handler handler) {
		// Creates a new thread for each call. The handler passed in decides which looper handles
		// the reply, and the activities' handlers are bound to the main thread.
		new Thread() {
			@Override
			public void run() {
				try {
					String loginResult = HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.login.php", params, 1);
					// Any 200 reply, success or error code, is sent as what 1 for
					// handleLoginResult to parse. Only IOException becomes what 2.
					handler.sendMessage(handler.obtainMessage(1, loginResult));
				} catch (IOException e) {
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	/**
	 * 登录应答 ok:userid:username:cookie，否则第二段为错误码；快客用户计数，第3次打开绑定邮箱
	 */
	static void handleLoginResult(Activity activity, String loginResult, boolean kuaike) {
		String[] results = loginResult.split(":");
		// Example: "ok:1001:player:abc" passes on. "fail:6" shows the u_p_not_pass message.
		// "ok:1001" also returns here but shows nothing, because "1001" matches no error code.
		if (results.length < 4 || !"ok".equals(results[0])) {
			for (String[] error : LOGIN_ERRORS) {
				// The loop does not stop on a match, but the codes are unique, so at most one
				// toast is shown.
				if (results.length > 1 && error[0].equals(results[1])) {
					toast(activity, error[1]);
				}
			}
			return;
		}
		LoginResultBean loginResultBean = new LoginResultBean();
		loginResultBean.setLoginresult(results[0]);
		loginResultBean.setUserid(results[1]);
		// Guest names get the "kuaike" prefix here, and LoginAgainActivity checks for it on its
		// next start.
		loginResultBean.setUsername(kuaike ? "kuaike" + results[2] : results[2]);
		loginResultBean.setCookie(results[3]);
		// The game receives the cookie, not the userid, as the first segment of a successful login
		// result.
		ViewUtil.notifyLoginResult(results[3] + ":" + ViewUtil.login_extradata);
		ViewUtil.saveUsernameAndCookie(loginResultBean);
		// Stored as username:cookie:userid. ViewUtil.login treats any non-empty value as a saved
		// user and opens LoginAgainActivity.
		ViewUtil.sp.edit().putString("currentuser", loginResultBean.getUsername() + ":" + loginResultBean.getCookie()
				+ ":" + loginResultBean.getUserid()).commit();
		if (kuaike) {
			LoginAgainActivity.kuaikeFlag = true;
			// Counts successful guest logins across launches. The count only grows and the test is
			// >= 3, so the third and every later guest login opens BindEmailActivity.
			int quickTimes = ViewUtil.sp.getInt("quick_times", 0) + 1;
			ViewUtil.sp.edit().putInt("quick_times", quickTimes).commit();
			if (quickTimes >= 3) {
				Intent intent = new Intent(activity, BindEmailActivity.class);
				intent.putExtra("userid", loginResultBean.getUserid());
				intent.putExtra("cookie", loginResultBean.getCookie());
				intent.putExtra("username", loginResultBean.getUsername());
				activity.startActivity(intent);
			}
		}
		// Every successful path finishes the calling screen, after BindEmailActivity has been
		// started when due.
		activity.finish();
	}

	/**
	 * 关闭登录页：通知游戏登录失败
	 */
	static void closeLogin(Activity activity) {
		// Uses the same "fail:" prefix as other failures, with the login extradata attached.
		ViewUtil.notifyLoginResult("fail:" + ViewUtil.login_extradata);
		activity.finish();
	}

	static void toast(Context context, String name) {
		// name must match a string resource in the app package, because ResourceUtil looks it up
		// by name at run time.
		Toast.makeText(context, ResourceUtil.getResourcesIdByName(context, "string", name), Toast.LENGTH_LONG).show();
	}
}
