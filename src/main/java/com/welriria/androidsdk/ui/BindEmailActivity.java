/*
 * Shows a screen that offers to bind an email address to the account passed in through the intent
 * extras username, cookie and userid, or to skip binding and log in. The bind button posts the
 * email to sdk.quickbind.php and, on an "ok" reply, hands all four values to
 * SubmitBindEmailActivity. The ignore button logs in through sdk.login.php, sending the cookie as
 * the username, then reports the result through ViewUtil and stores the current user. Both
 * requests run on worker threads that post a Message to the handler: what 1 is a bind reply, 2 a
 * login reply and 4 an IOException. Every click, and onDestroy, resets the shared-preference
 * counter "quick_times" to 0.
 */
package com.welriria.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welriria.androidsdk.bean.LoginResultBean;
import com.welriria.androidsdk.util.ConstantUtil;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.MD5;
import com.welriria.androidsdk.util.NetTool;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

/**
 * The lint suppression covers setFinishOnTouchOutside, which only exists from API 11; onCreate
 * guards the call with a runtime version check.
 */
@SuppressLint("NewApi")
public class BindEmailActivity extends Activity {
	private ImageView	return_arrow_bind_email;
	private ImageView	image_close_bind_email;
	private TextView	account_textview_bind_email;
	private EditText	email_edittext_bind_email;
	private Button	ignore_button_bind_email;
	private Button	bind_email_button;

	/**
	 * Account values read from the intent in onCreate; each is null if the caller did not put that
	 * extra.
	 */
	String	username;
	String	cookie;
	String	userid;
	/**
	 * Set when the bind button is clicked, so the handler can forward the same address to
	 * SubmitBindEmailActivity after the reply arrives.
	 */
	String	email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Build.VERSION.SDK is a String, so it is parsed to compare it with the HONEYCOMB constant
		// (11).
		Integer sdk_version = Integer.valueOf(Build.VERSION.SDK);
		if (sdk_version >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
		// The no-title feature must be requested before setContentView, or Android throws; the
		// layout and every view id are looked up by resource name rather than through R.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "bind_email"));
		username = getIntent().getStringExtra("username");
		cookie = getIntent().getStringExtra("cookie");
		userid = getIntent().getStringExtra("userid");
		// The order matters: initData and initListener dereference the view fields that initview
		// fills, so calling either first would throw a NullPointerException.
		initview();
		initData();
		initListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the screen by any route, including the back key, also clears the counter that
		// the buttons reset.
		ViewUtil.sp.edit().putInt("quick_times", 0).commit();
	}

	private boolean checkUsernameIsEmail(String email) {
		boolean flag = false;
		try {
			String check = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
			Pattern regex = Pattern.compile(check);
			Matcher matcher = regex.matcher(email);
			flag = matcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		Log.i("info", "checkUsernameIsEmail flag:   " + flag);
		return flag;
	}

	/**
	 * 方法描述：取得组件
	 */
	private void initview() {
		return_arrow_bind_email = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id",
				"return_arrow_bind_email"));
		image_close_bind_email = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "image_close_bind_email"));
		account_textview_bind_email = (TextView) findViewById(ResourceUtil.getResourcesIdByName(this, "id",
				"account_textview_bind_email"));
		email_edittext_bind_email = (EditText) findViewById(ResourceUtil.getResourcesIdByName(this, "id",
				"email_edittext_bind_email"));
		ignore_button_bind_email = (Button) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "ignore_button_bind_email"));
		bind_email_button = (Button) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "bind_email_button"));
	}

	/**
	 * 方法描述：设置 account_textview_bind_email显示内容
	 */
	private void initData() {
		account_textview_bind_email.setText(username);
	}

	/**
	 * 方法描述：设置组件的监听器
	 */
	private void initListener() {
		// The close icon simply finishes, while the back arrow first opens LoginWelcomeActivity,
		// so only the arrow leaves a login screen behind.
		image_close_bind_email.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ViewUtil.sp.edit().putInt("quick_times", 0).commit();
				finish();
			}
		});
		return_arrow_bind_email.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ViewUtil.sp.edit().putInt("quick_times", 0).commit();
				startActivity(new Intent(BindEmailActivity.this, LoginWelcomeActivity.class));
				finish();
			}
		});
		bind_email_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewUtil.sp.edit().putInt("quick_times", 0).commit();
				// Only emptiness is checked before sending; the address is trimmed, so input of
				// only spaces counts as empty and shows the email_illegal toast.
				email = email_edittext_bind_email.getText().toString().trim();
				if ("".equals(email) || email == null) {
					Toast.makeText(BindEmailActivity.this,
							ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "email_illegal"), Toast.LENGTH_SHORT)
							.show();
				} else {

					// The list is final because the anonymous Thread below reads it after this
					// method returns.
					final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					String timestamp = ConstantUtil.getTimestamp();
					params.add(new BasicNameValuePair("timestamp", timestamp));
					params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
					params.add(new BasicNameValuePair("serverid", ViewUtil.mServerid));
					params.add(new BasicNameValuePair("userid", userid));
					params.add(new BasicNameValuePair("email", email));

					params.add(new BasicNameValuePair("sdktitle", ConstantUtil
							.getSdktitle(BindEmailActivity.this)));
					params.add(new BasicNameValuePair("sdkversion", ConstantUtil
							.getSdkversion(BindEmailActivity.this)));

					// 签名组合 为md5 timestamp userid gameid serverid 密钥
					String keysign = timestamp + userid + ViewUtil.mGameid + ViewUtil.mServerid
							+ "YOUR_SIGN_SECRET";
					// The sign is the MD5 of timestamp, userid, gameid and serverid joined with no
					// separator, followed by the key constant; for example timestamp "100", userid
					// "42", gameid "7" and serverid "3" give "1004273" before the key. The email
					// itself is not part of the signed string.
					params.add(new BasicNameValuePair("sign", MD5.encryption(keysign)));
					// The HTTP call runs off the main thread, which Android forbids for network
					// I/O; the Message comes from handler.obtainMessage so sendMessage delivers it
					// to handler on the main looper.
					new Thread() {
						public void run() {
							Message message = handler.obtainMessage();
							try {
								// A reply is posted with what 1 and the raw string in obj; an
								// IOException posts what 4 with no obj, which the handler turns
								// into the network_not_good toast.
								String quickbindResult = HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.quickbind.php",
										params, 1);
								Log.i("info", "quickbindResult:    " + quickbindResult);
								message.obj = quickbindResult;
								message.what = 1;
								handler.sendMessage(message);
							} catch (IOException e) {
								message.what = 4;
								handler.sendMessage(message);
							}
						}
					}.start();
				}
			}
		});
		// Unlike the bind button, this path checks connectivity first and shows
		// network_unavailable instead of starting a request.
		ignore_button_bind_email.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewUtil.sp.edit().putInt("quick_times", 0).commit();
				final boolean isHasNet = NetTool.isNetworkAvailable(BindEmailActivity.this);
				if (!isHasNet) {
					Toast.makeText(BindEmailActivity.this,
							ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "network_unavailable"),
							Toast.LENGTH_LONG).show();
				} else {

					final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

					String timestamp = ConstantUtil.getTimestamp();
					params.add(new BasicNameValuePair("timestamp", timestamp));
					params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
					params.add(new BasicNameValuePair("serverid", ViewUtil.mServerid));
					// logintype "2" and device "android" are the two literals that reappear as
					// "2android" inside the signed string, so changing one here requires the same
					// change there.
					params.add(new BasicNameValuePair("logintype", "2"));

					params.add(new BasicNameValuePair("device", "android"));
					params.add(new BasicNameValuePair("devicetype", ConstantUtil.getDevicetype()));
					params.add(new BasicNameValuePair("deviceversion", ConstantUtil.getDeviceversion()));
					params.add(new BasicNameValuePair("deviceudid", ConstantUtil.getDeviceudid(BindEmailActivity.this)));
					params.add(new BasicNameValuePair("devicemac", ConstantUtil.getDevicemac(BindEmailActivity.this)));
					params.add(new BasicNameValuePair("deviceidfa", "-1"));
					params.add(new BasicNameValuePair("appversion", ViewUtil.mAppversion));
					params.add(new BasicNameValuePair("appsflyerid", ViewUtil.appsflyerid));

					params.add(new BasicNameValuePair("sdktitle", ConstantUtil
							.getSdktitle(BindEmailActivity.this)));
					params.add(new BasicNameValuePair("sdkversion", ConstantUtil
							.getSdkversion(BindEmailActivity.this)));
					// The stored cookie is sent under the username parameter, and it is also what
					// the sign covers in the username position.
					params.add(new BasicNameValuePair("username", cookie));

					// 签名组合 为md5 timestamp username gameid logintype device 密钥
					String keysign = timestamp + cookie + ViewUtil.mGameid + "2android"
							+ "YOUR_SIGN_SECRET";
					// Sign here is the MD5 of timestamp, cookie, gameid, "2android" and the key;
					// serverid is sent as a parameter but is not signed.
					params.add(new BasicNameValuePair("sign", MD5.encryption(keysign)));

					Toast.makeText(BindEmailActivity.this,
							ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "loging"), Toast.LENGTH_SHORT)
							.show();
					// Same thread-to-handler pattern as the bind request, but a reply is posted
					// with what 2, so handleMessage parses it as a login result.
					new Thread() {
						public void run() {
							Message message = handler.obtainMessage();
							try {
								String loginResult = HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.login.php", params, 1);
								// 只记录结果状态，不记录 cookie
								Log.i("info", "loginResult:    " + (loginResult == null ? null : loginResult.split(":")[0]));
								message.obj = loginResult;
								message.what = 2;
								handler.sendMessage(message);
							} catch (IOException e) {
								message.what = 4;
								handler.sendMessage(message);
							}
						}
					}.start();
				}
			}
		});
	}

	/**
	 * 用户登录返回的信息
	 * 
	 * @param result
	 *            登录返回字符串 ok:userid:username:cookie
	 */
	private LoginResultBean parseLoginResult(String result) {
		// On a null or empty result the bean is returned with no fields set, so getLoginresult
		// yields whatever the bean holds by default and the handler's "ok" test fails.
		LoginResultBean loginResultBean = new LoginResultBean();
		if (!"".equals(result) && result != null) {
			String[] ss = result.split(":");
			// A reply needs at least four colon-separated parts to keep its status; "ok:42:bob"
			// has three, so the status becomes "fail" and "42" is taken as the error code. A reply
			// such as "ok:42:bob:abc" sets userid 42, username bob and cookie abc.
			loginResultBean.setLoginresult(ss.length > 3 ? ss[0] : "fail");
			if ("ok".equals(loginResultBean.getLoginresult())) {
				loginResultBean.setUserid(ss[1]);
				loginResultBean.setUsername(ss[2]);
				loginResultBean.setCookie(ss[3]);
			} else if (ss.length > 1) {
				loginResultBean.setErrorinfo(ss[1]);
			}
		}
		return loginResultBean;
	}

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * handleMessage runs on that thread and may touch views and start activities.
	 */
	Handler	handler	= new Handler() {
						public void handleMessage(Message msg) {
							// The worker threads are never cancelled, so a reply can still arrive
							// after the user has closed the screen.
							if (isFinishing()) { // 页面已关闭：不再提示或跳转
								return;
							}
							switch (msg.what) {
							case 1:
								ViewUtil.sp.edit().putInt("quick_times", 0).commit();
								String quickbind = (String) msg.obj;
								// The reply status is its first colon-separated part; anything
								// other than exactly "ok" is treated as a bind error.
								String quickbindCode = quickbind.split(":")[0];
								if (quickbindCode.equals("ok")) {
									Intent intent = new Intent(BindEmailActivity.this,SubmitBindEmailActivity.class);
									intent.putExtra("userid", userid);
									intent.putExtra("cookie", cookie);
									intent.putExtra("username", username);
									intent.putExtra("email", email);
									startActivity(intent);
									finish();
								} else {
									showBindEmailLoginError(quickbind.split(":")[1]); // 邮箱绑定错误码
								}
								break;
							case 2:// ok:userid:username:cookie，否则第二段为错误码
								ViewUtil.sp.edit().putInt("quick_times", 0).commit();
								final String loginResult = (String) msg.obj;
								LoginResultBean loginResultBean = parseLoginResult(loginResult);
								// The "kuaike" prefix is applied to the bean only, so it reaches
								// saveUsernameAndCookie and "currentuser" but not the string
								// passed to notifyLoginResult.
								if (LoginAgainActivity.kuaikeFlag) {
									loginResultBean.setUsername("kuaike" + loginResultBean.getUsername());
								}
								String isLoginSuccess = loginResultBean.getLoginresult();
								if ("ok".equals(isLoginSuccess)) {
									// The login callback gets the fourth part of the raw reply,
									// the cookie, followed by ":" and the extra data kept in
									// ViewUtil.
									ViewUtil.notifyLoginResult(loginResult.split(":")[3]
											+ ":" + ViewUtil.login_extradata);
									ViewUtil.saveUsernameAndCookie(loginResultBean);
									// The current user is stored as username:cookie:userid, in
									// that order, using the possibly prefixed username.
									ViewUtil.sp.edit().putString("currentuser",
													loginResultBean.getUsername() + ":" + loginResultBean.getCookie() + ":"
													+ loginResultBean.getUserid()).commit();
									finish();
								} else {
									String loginErrorinfo = loginResultBean.getErrorinfo();
									showLoginError(loginErrorinfo);
								}
								break;
							case 4:
								Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(BindEmailActivity.this,
										"string", "network_not_good"), Toast.LENGTH_LONG).show();
								break;
							default:
								break;
							}
						};
					};

	/**
	 * 提醒登录信息反馈
	 * @param error
	 *            登录错误码
	 */
	private void showLoginError(String error) {
		// Each known login error code picks a string resource by name; codes not listed here, such
		// as "10", or a null code, show no message at all.
		if ("1".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "signature_failed"), Toast.LENGTH_LONG)
					.show();
		} else if ("2".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "timestamp_expires"), Toast.LENGTH_LONG)
					.show();
		} else if ("3".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "parameter_not_formatted"),
					Toast.LENGTH_LONG).show();
		} else if ("4".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "user_locked"), Toast.LENGTH_LONG).show();
		} else if ("5".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "illegal_user"), Toast.LENGTH_LONG)
					.show();
		} else if ("6".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "u_p_not_pass"), Toast.LENGTH_LONG)
					.show();
		} else if ("7".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "cookie_fail"), Toast.LENGTH_LONG)
					.show();
		} else if ("8".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "password_error_five"),
					Toast.LENGTH_LONG).show();
		} else if ("9".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "phone_not_land"), Toast.LENGTH_LONG)
					.show();
		} else if ("11".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "account_not_activated"),
					Toast.LENGTH_LONG).show();
		} else if ("998".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "sdk_disabled"), Toast.LENGTH_LONG)
					.show();
		} else if ("999".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "system_abnormality"), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps error codes from the bind endpoint; they share some numbers with the login codes but
	 * not their meaning, so the two lookups must stay separate.
	 */
	private void showBindEmailLoginError(String error) {
		if ("1".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "signature_failed"), Toast.LENGTH_LONG)
					.show();
		} else if ("2".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "timestamp_expires"), Toast.LENGTH_LONG)
					.show();
		} else if ("3".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "parameter_not_formatted"),
					Toast.LENGTH_LONG).show();
		} else if ("4".equals(error)) {
			// Here code 4 means an illegal userid, whereas in showLoginError the same code means a
			// locked user.
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "userid_illegal"), Toast.LENGTH_LONG)
					.show();
		} else if ("5".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "email_illegal"), Toast.LENGTH_LONG)
					.show();
		} else if ("6".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "email_has_binded"), Toast.LENGTH_LONG)
					.show();
		} else if ("998".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "sdk_disabled"), Toast.LENGTH_LONG)
					.show();
		} else if ("999".equals(error)) {
			Toast.makeText(BindEmailActivity.this,
					ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "system_abnormality"), Toast.LENGTH_LONG)
					.show();
		}
	}
}
