/*
 * Shows the saved current user and lets them re-enter the game with the stored cookie, switch to
 * the welcome screen, or close login. onCreate splits the currentuser preference and sets the
 * shared kuaikeFlag from the name prefix. enterGame sends a cookie login through
 * LoginWelcomeActivity.login, and the reply comes back to this handler and into handleLoginResult.
 */
package com.welriria.androidsdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.welriria.androidsdk.util.MD5;
import com.welriria.androidsdk.util.NetTool;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 已保存当前用户（currentuser = username:cookie:userid）时的再次登录页
 */
public class LoginAgainActivity extends Activity {

	// 当前用户是否快客（游客）用户
	public static boolean kuaikeFlag;

	/**
	 * Second segment of currentuser, or empty when only a name was saved.
	 */
	private String cookie;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 carries the server reply. Any other what means the request threw, including
			// on a non-200 status.
			if (msg.what == 1) {
				LoginWelcomeActivity.handleLoginResult(LoginAgainActivity.this, (String) msg.obj, kuaikeFlag);
			} else {
				LoginWelcomeActivity.toast(LoginAgainActivity.this, "network_not_good");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "login_again"));
		String[] currentuser = ViewUtil.sp.getString("currentuser", "").split(":");
		// handleLoginResult saves quick-login names with a "kuaike" prefix, so a name like
		// "kuaike8812" marks a guest. The result is passed back as the kuaike argument when this
		// reply is handled.
		kuaikeFlag = currentuser[0].startsWith("kuaike");
		cookie = currentuser.length > 1 ? currentuser[1] : "";
		((TextView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "login_again_username")))
				.setText(currentuser[0]);
		findViewById(ResourceUtil.getResourcesIdByName(this, "id", "enter_game_button")).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						enterGame();
					}
				});
		findViewById(ResourceUtil.getResourcesIdByName(this, "id", "change_account_button")).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(LoginAgainActivity.this, LoginWelcomeActivity.class));
						finish();
					}
				});
		findViewById(ResourceUtil.getResourcesIdByName(this, "id", "image_close_login_again")).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						LoginWelcomeActivity.closeLogin(LoginAgainActivity.this);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled, and it closes login with a fail report. Key
		// repeats fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			LoginWelcomeActivity.closeLogin(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * cookie自动登录（logintype 2，username为cookie），与BindFinishActivity相同
	 */
	private void enterGame() {
		if (!NetTool.isNetworkAvailable(this)) {
			LoginWelcomeActivity.toast(this, "network_unavailable");
			return;
		}
		List<BasicNameValuePair> params = LoginWelcomeActivity.loginParams(this, "2", cookie);
		// loginParams puts the timestamp at index 0, so reading it back keeps the sign on the
		// exact timestamp that is sent.
		String timestamp = params.get(0).getValue();
		// Follows the getSign order with an empty password slot: timestamp, cookie, gameid, "2",
		// "android", then the key.
		params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + cookie + ViewUtil.mGameid + "2" + "android"
				+ ViewUtil.mAppKey)));
		LoginWelcomeActivity.toast(this, "loging");
		LoginWelcomeActivity.login(params, handler);
	}
}
