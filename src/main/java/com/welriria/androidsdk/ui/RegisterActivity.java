/*
 * Registration screen that checks the username and password on the device, then on a worker thread
 * calls three endpoints in sequence: username verify, register, and login. Each outcome is posted
 * to the handler by message code, so all toasts and view changes run on the main thread. A
 * successful login reports the cookie to the game through ViewUtil, stores the current user in
 * shared preferences, and closes the screen. The back key and the close icon report "fail:" plus
 * the login extra data. The return arrow goes to the welcome screen without reporting anything.
 */
package com.welriria.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welriria.androidsdk.bean.LoginResultBean;
import com.welriria.androidsdk.util.ConstantUtil;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.MD5;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends Activity {

	// 签名密钥
	private static final String appKey = "YOUR_APP_KEY";

	private EditText register_account_edittext;
	private EditText register_password_edittext;
	private Button register_now_button;
	private ImageView return_arrow;

	private CheckBox terms_of_service;
	private TextView service_link;
	/**
	 * Written by the register click listener on the main thread and read by the worker thread when
	 * it builds the register and login requests.
	 */
	String username;
	String password;

	private String userverifyResult;

	/**
	 * Created as a field initializer while the activity is constructed, so its messages are
	 * handled on the main thread. Codes: 1 is an IOException on any request, 2 is a verify reply
	 * not starting with "ok", 3 is a register reply starting with "fail", and 4 is any login
	 * reply.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(RegisterActivity.this, ResourceUtil.getResourcesIdByName(
						RegisterActivity.this, "string", "network_not_good"),
						Toast.LENGTH_LONG).show();
				register_now_button.setClickable(true);
				break;
			case 2:
				userverifyResult = (String) msg.obj;
				handleUserverifyResult((String) msg.obj);
				register_now_button.setClickable(true);
				break;
			case 3:
				handleRegResult((String) msg.obj);
				register_now_button.setClickable(true);
				break;
			case 4:
				String loginResult = (String) msg.obj;
				LoginResultBean loginResultBean = parseLoginResult(loginResult);
				// parseLoginResult sets "fail" unless the reply has more than three
				// colon-separated fields, so on "ok" index 3 below exists.
				if ("ok".equals(loginResultBean.getLoginresult())) {
					// 登录成功
					ViewUtil.notifyLoginResult(loginResult.split(":")[3] + ":" + ViewUtil.login_extradata);
					ViewUtil.saveUsernameAndCookie(loginResultBean);
					// 保存当前用户：用户名、cookie 和 userid
					ViewUtil.sp.edit().putString("currentuser", loginResultBean.getUsername()+":"+loginResultBean.getCookie()+":"+loginResultBean.getUserid()).commit();
					finish();
				} else {
					showLoginError(loginResultBean.getErrorinfo());
					register_now_button.setClickable(true);
				}
				break;
			}
		}
	};
	private ImageView image_close_register;
	/**
	 * Read only by showErrorResultInfo, where a value of 1 changes which message a register error
	 * code 4 shows.
	 */
	private int usernameFlag=0;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Build.VERSION.SDK is the API level as a string. setFinishOnTouchOutside exists only from
		// Honeycomb (API 11), so the call is guarded.
		Integer sdk_version = Integer.valueOf(Build.VERSION.SDK);
		if (sdk_version >= Build.VERSION_CODES.HONEYCOMB) {
			// Keeps a touch outside the window from closing the screen, so it only closes through
			// the back key, the close icon, the return arrow or a successful login.
			setFinishOnTouchOutside(false);
		}
		userverifyResult = "";
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The layout and every view id are looked up by name at runtime through ResourceUtil
		// instead of through generated R constants.
		setContentView(ResourceUtil.getResourcesIdByName(RegisterActivity.this,
				"layout", "register"));
		// initView must run first because the listeners are attached to the views it finds.
		initView();
		initlistener();
	}

	/**
	 * 返回键：通知登录失败并关闭页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check means a held back key sends only one fail notification.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			ViewUtil.notifyLoginResult("fail:" + ViewUtil.login_extradata);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		register_account_edittext = (EditText) findViewById(ResourceUtil
				.getResourcesIdByName(RegisterActivity.this, "id",
						"register_account_edittext"));
		register_password_edittext = (EditText) findViewById(ResourceUtil
				.getResourcesIdByName(RegisterActivity.this, "id",
						"register_password_edittext"));
		register_now_button = (Button) findViewById(ResourceUtil
				.getResourcesIdByName(RegisterActivity.this, "id",
						"register_now_button"));
		return_arrow=(ImageView) findViewById(ResourceUtil
				.getResourcesIdByName(RegisterActivity.this, "id",
						"return_arrow"));
		image_close_register=(ImageView) findViewById(ResourceUtil
				.getResourcesIdByName(RegisterActivity.this, "id",
						"image_close_register"));
		terms_of_service=(CheckBox) findViewById(ResourceUtil
				.getResourcesIdByName(RegisterActivity.this, "id",
						"terms_of_service"));
		service_link=(TextView) findViewById(ResourceUtil
				.getResourcesIdByName(RegisterActivity.this, "id",
						"service_link"));
		// Underlines the terms link text by setting the paint flag, without changing the string.
		service_link.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

	private void initlistener() {
		image_close_register.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				ViewUtil.notifyLoginResult("fail:" + ViewUtil.login_extradata);
				finish();
			}
			
		});
		// Opens the notice URL with a VIEW intent, so another app handles it.
		service_link.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();        
		        intent.setAction("android.intent.action.VIEW");    
		        Uri content_url = Uri.parse(IapUtils.NOTICE_URL);   
		        intent.setData(content_url);  
		        startActivity(intent);
			}
			
		});
		return_arrow.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				// Unlike close and back, this path does not call notifyLoginResult before
				// finishing.
				startActivity(new Intent(RegisterActivity.this,LoginWelcomeActivity.class));
				finish();
			}
		});
		register_now_button.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The button is disabled first so repeated taps cannot start more request threads.
				// Each local rejection below and each failure code in the handler turns it back
				// on.
				register_now_button.setClickable(false);
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(getCurrentFocus()
						.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Both values are trimmed, so surrounding spaces neither count toward the length
				// limits nor reach the server.
				password = register_password_edittext.getText().toString().trim();
				username = register_account_edittext.getText().toString().trim();
				Log.i("info", "username:   "+username);
				if(checkUsername(username)&&!"".equals(username)&&username!=null){
					// The password length is 6 to 20 after trimming. For example, "abc12" (5
					// characters) shows the password_regular toast.
					if(password.length()>=6&&password.length()<=20){
						if(!terms_of_service.isChecked()){
							Toast.makeText(RegisterActivity.this, ResourceUtil
									.getResourcesIdByName(RegisterActivity.this, "string", "note_of_service"), Toast.LENGTH_LONG).show();
							register_now_button.setClickable(true);
						}else{
							// The verify request is signed by ConstantUtil.getSign over the
							// username and game id.
							List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("timestamp", ConstantUtil
									.getTimestamp()));
							params.add(new BasicNameValuePair("username", username));
							params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
							params.add(new BasicNameValuePair("sdktitle", ConstantUtil
									.getSdktitle(RegisterActivity.this)));
							params.add(new BasicNameValuePair("sdkversion", ConstantUtil
									.getSdkversion(RegisterActivity.this)));
							params.add(new BasicNameValuePair("sign", ConstantUtil
									.getSign(username, ViewUtil.mGameid)));
							// 用户名校验 sdk.userverify.php
							new Thread() {
								public void run() {
									try {
										String userverifyResult = HttpTool
												.getRequestInfo(IapUtils.BASE_URL+ "sdk.userverify.php",
														params, 1);
										// Replies are colon-separated, and the first field is the
										// status.
										if (userverifyResult.split(":")[0]
												.equals("ok")) {
											List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
											String timestamp = ConstantUtil
													.getTimestamp();
											params.add(new BasicNameValuePair(
													"timestamp", timestamp));
											params.add(new BasicNameValuePair("username",
													username));
											params.add(new BasicNameValuePair("password",
													password));
											params.add(new BasicNameValuePair("f", ViewUtil.mF));
											params.add(new BasicNameValuePair("device", "android"));
											params.add(new BasicNameValuePair("devicetype",
													ConstantUtil.getDevicetype()));
											params.add(new BasicNameValuePair("deviceversion",
													ConstantUtil.getDeviceversion()));
											params.add(new BasicNameValuePair("deviceudid",
													ConstantUtil.getDeviceudid(RegisterActivity.this)));
											params.add(new BasicNameValuePair("devicemac",
													ConstantUtil.getDevicemac(RegisterActivity.this)));
											params.add(new BasicNameValuePair("deviceidfa", "-1"));
											params.add(new BasicNameValuePair("appversion", ViewUtil.mAppversion));
											params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
											params.add(new BasicNameValuePair("sdktitle",
													ConstantUtil.getSdktitle(RegisterActivity.this)));
											params.add(new BasicNameValuePair("sdkversion",
													ConstantUtil.getSdkversion(RegisterActivity.this)));
											// The signature is the MD5 of timestamp, username,
											// password, f value, game id and key, concatenated in
											// that order. Changing the order or any value changes
											// the digest.
											params.add(new BasicNameValuePair("sign",
													MD5.encryption((timestamp + username
															+ password + ViewUtil.mF + ViewUtil.mGameid + appKey))));
											try {
												String regResult = HttpTool.getRequestInfo(IapUtils.BASE_URL+ "sdk.reg.php", params, 1);
												// Only a reply whose first field is "fail" counts as
												// a register failure. Any other reply is treated as
												// success and goes straight to login with the same
												// credentials.
												if(regResult.split(":")[0].equals("fail")){
													Message message=handler.obtainMessage();
													message.what=3;
													message.obj=regResult;
													handler.sendMessage(message);
												}else{
													//注册成功，直接登录
													List<BasicNameValuePair> loginParams = new ArrayList<BasicNameValuePair>();
													// A fresh timestamp is taken for the login and
													// reused in its signature.
													timestamp = ConstantUtil
															.getTimestamp();
													loginParams.add(new BasicNameValuePair(
															"timestamp", timestamp));
													loginParams.add(new BasicNameValuePair("serverid",
															ViewUtil.mServerid));
													loginParams.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
													loginParams.add(new BasicNameValuePair("logintype", "1"));
													loginParams.add(new BasicNameValuePair("device", "android"));
													loginParams.add(new BasicNameValuePair("devicetype",
															ConstantUtil.getDevicetype()));
													loginParams.add(new BasicNameValuePair(
															"deviceversion", ConstantUtil
																	.getDeviceversion()));
													loginParams.add(new BasicNameValuePair("deviceudid",
															ConstantUtil.getDeviceudid(RegisterActivity.this)));
													loginParams.add(new BasicNameValuePair("devicemac",
															ConstantUtil.getDevicemac(RegisterActivity.this)));
													loginParams.add(new BasicNameValuePair("deviceidfa", "-1"));
													loginParams.add(new BasicNameValuePair("appversion",
															ViewUtil.mAppversion));
													loginParams.add(new BasicNameValuePair("appsflyerid", ViewUtil.appsflyerid));
													loginParams.add(new BasicNameValuePair("sdktitle",
															ConstantUtil.getSdktitle(RegisterActivity.this)));
													loginParams.add(new BasicNameValuePair("sdkversion",
															ConstantUtil.getSdkversion(RegisterActivity.this)));
													loginParams.add(new BasicNameValuePair(
															"username", username));
													loginParams.add(new BasicNameValuePair(
															"password", password));
													// The login signature uses a different order from
													// registration: timestamp, username, game id,
													// password, then "1" and "android" (the same values
													// as logintype and device), then the key.
													loginParams.add(new BasicNameValuePair(
															"sign",
															MD5.encryption((timestamp + username
																	+ ViewUtil.mGameid + password + "1"
																	+ "android" + appKey))));
													String loginResult = HttpTool.getRequestInfo(IapUtils.BASE_URL
															+ "sdk.login.php", loginParams, 1);
													Message message = handler.obtainMessage();
													message.obj = loginResult;
													message.what=4;
													handler.sendMessage(message);
												}
											} catch (IOException e) {
												// An IOException from either register or login
												// becomes code 1, which shows the network toast.
												handler.sendEmptyMessage(1);
											}
										} else {
											// A verify reply that does not start with "ok" is
											// handed over raw. handleUserverifyResult then splits
											// it and reads the error code in field 1.
											Message message = handler.obtainMessage();
											message.what = 2;
											message.obj = userverifyResult;
											handler.sendMessage(message);
										}
									} catch (IOException e) {
										// An IOException from the verify request also becomes code
										// 1.
										handler.sendEmptyMessage(1);
									}
								};
							}.start();
						}
					}else{
						Toast.makeText(RegisterActivity.this, ResourceUtil
								.getResourcesIdByName(RegisterActivity.this, "string", "password_regular"), Toast.LENGTH_LONG).show();
						register_now_button.setClickable(true);
					}
				}else{
					Toast.makeText(RegisterActivity.this, ResourceUtil
							.getResourcesIdByName(RegisterActivity.this, "string", "account_regular"), Toast.LENGTH_LONG).show();
					register_now_button.setClickable(true);
				}
			}
			
		});
	}
	
	/**
	 * Accepts 5 to 18 characters drawn from lowercase letters, digits, underscore, @, dot and
	 * hyphen. For example, "ab_c1" passes, while "Abcde" (uppercase) and "abcd" (too short) fail.
	 * Any exception, such as a null input, also yields false.
	 */
	private boolean checkUsername(String username){
		boolean flag=false;
		try{
			String check="^[a-z\\d\\_\\@\\.\\-]{5,18}$";
			Pattern regex=Pattern.compile(check);
			Matcher matcher=regex.matcher(username);
			flag=matcher.matches();
		}catch(Exception e){
			flag=false;
		}
		Log.i("info", "checkUsername flag:   "+flag);
		return flag;
	}
	

	/**
	 * 处理登录的结果
	 * 
	 * @param loginResult
	 */
	private LoginResultBean parseLoginResult(String loginResult) {
		LoginResultBean loginResultBean = new LoginResultBean();
		// For a null or empty reply the bean is returned without any setter being called.
		if (!"".equals(loginResult) && loginResult != null) {
			String[] resultArray = loginResult.split(":");
			// A reply with fewer than four fields is marked "fail" whatever its first field says.
			// For example, "fail:6" gives result "fail" with error info "6".
			loginResultBean.setLoginresult(resultArray.length > 3 ? resultArray[0] : "fail");
			if ("ok".equals(loginResultBean.getLoginresult())) {
				loginResultBean.setUserid(resultArray[1]);
				loginResultBean.setUsername(resultArray[2]);
				loginResultBean.setCookie(resultArray[3]);
			} else if (resultArray.length > 1) {
				loginResultBean.setErrorinfo(resultArray[1]);
			}
		}
		return loginResultBean;
	}

	/**
	 * Maps a numeric code string to a string resource and shows it. Unmatched codes, including
	 * null, show nothing.
	 */
	private void showLoginError(String errorinfo) {
		if ("1".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"signature_failed"), Toast.LENGTH_LONG).show();
		} else if ("2".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"timestamp_expires"), Toast.LENGTH_LONG).show();
		} else if ("3".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"parameter_not_formatted"), Toast.LENGTH_LONG).show();
		} else if ("4".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"user_locked"), Toast.LENGTH_LONG).show();
		} else if ("5".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"illegal_user"), Toast.LENGTH_LONG).show();
		} else if ("6".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"u_p_not_pass"), Toast.LENGTH_LONG).show();
		} else if ("7".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"cookie_fail"), Toast.LENGTH_LONG).show();
		} else if ("8".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"password_error_five"), Toast.LENGTH_LONG).show();
		} else if ("9".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"phone_not_land"), Toast.LENGTH_LONG).show();
		} 
		else if ("11".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"account_not_activated"), Toast.LENGTH_LONG).show();
		}  else if ("998".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"sdk_disabled"), Toast.LENGTH_LONG).show();
		} else if ("999".equals(errorinfo)) {
			Toast.makeText(RegisterActivity.this, ResourceUtil
					.getResourcesIdByName(RegisterActivity.this, "string",
							"system_abnormality"), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 注册结果的处理
	 * @param regResult
	 */
	private void handleRegResult(String regResult){
		// Called only for replies whose first field is "fail". Flag 1 marks the codes as coming
		// from registration.
		String[] infoArray = regResult.split(":");
		showErrorResultInfo(infoArray,1);
	}
	
	/**
	 * 用户名校验结果的处理
	 * @param result
	 */
	private void handleUserverifyResult(String result) {
		// An empty reply returns early and shows nothing.
		if (result.equals("")) {
			return;
		}
		String[] infoArray = result.split(":");
		// Only a non-"ok" status shows an error.
		if (!infoArray[0].equals("ok")) {
			showErrorResultInfo(infoArray,0);
		}
	}
	
	/**
	 * Flag is 0 for username verify and 1 for register. Only code 4 depends on it: verify "fail:4"
	 * shows username_is_used, while register "fail:4" shows register_fail unless usernameFlag is
	 * 1.
	 */
	private void showErrorResultInfo(String[] infoArray,int Flag){
		
		// The error code is read from field 1. Unmatched codes show no toast.
		if ("1".equals(infoArray[1])) {
			Toast.makeText(RegisterActivity.this,
					ResourceUtil.getResourcesIdByName(this, "string",
							"signature_failed"), Toast.LENGTH_LONG).show();
		} else if ("2".equals(infoArray[1])) {
			Toast.makeText(RegisterActivity.this,
					ResourceUtil.getResourcesIdByName(this, "string",
							"timestamp_expires"), Toast.LENGTH_LONG).show();
		} else if ("3".equals(infoArray[1])) {
			Toast.makeText(RegisterActivity.this,
					ResourceUtil.getResourcesIdByName(this, "string",
							"parameter_not_formatted"), Toast.LENGTH_LONG).show();
		} else if ("4".equals(infoArray[1])) {
			if(Flag==0){
				Toast.makeText(RegisterActivity.this,
						ResourceUtil.getResourcesIdByName(this, "string", "username_is_used"),
						Toast.LENGTH_LONG).show();
			}
			else if(Flag==1){
				if(usernameFlag==1){
					Toast.makeText(RegisterActivity.this,
							ResourceUtil
							.getResourcesIdByName(this, "string", "account_regular"), Toast.LENGTH_LONG)
							.show();
				}else{
					Toast.makeText(RegisterActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "register_fail"), Toast.LENGTH_LONG).show();
				}
			}

		} else if ("998".equals(infoArray[1])) {
			Toast.makeText(RegisterActivity.this,
					ResourceUtil.getResourcesIdByName(this, "string", "sdk_disabled"),
					Toast.LENGTH_LONG).show();
		} else if ("999".equals(infoArray[1])) {
			Toast.makeText(RegisterActivity.this,
					ResourceUtil.getResourcesIdByName(this, "string",
							"system_abnormality"), Toast.LENGTH_LONG).show();
		} 
	}

}
