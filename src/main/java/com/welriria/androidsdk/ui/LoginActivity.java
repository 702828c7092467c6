/*
 * Shows the SDK's login screen and turns the outcome into a single callback through
 * ViewUtil.notifyLoginResult. A username and password login sends the device, app and credential
 * fields to the server's sdk.login.php endpoint on a background thread. A Facebook path sends the
 * Facebook id and token to sdk.fbreg.php once the user info is fetched. Both threads post their
 * replies to the shared Handler, which parses them on the main thread and then reports success and
 * finishes or shows an error toast. Closing the screen, or pressing back, reports "fail:" plus the
 * caller's extra data.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.LoginButton.UserInfoChangedCallback;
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

import org.apache.http.message.BasicNameValuePair;

/**
 * @description the login activity
 */

@SuppressLint("NewApi")
public class LoginActivity extends Activity {
	private static final String TAG = "info";
	private Button login_button; //login button
	private TextView login_forgot_password; //forgot password
	private EditText account_edittext; //input account
	private EditText password_edittext; //input password
	private TextView regist_account_login_textview; //register
	private ImageView image_close_login;//close
	private ImageView return_arrow_login; //return to last layout
	/**
	 * Prefill value for the account box, read in onCreate before initView so initView can use it.
	 */
	private String username; //the user name passed in the intent
	private LoginButton facebook_login_button;//facebook login button
	/**
	 * Shared between updateUI, which sends this session's token, and handler case 3, which clears
	 * that session after the server replies.
	 */
	Session session;
	private UiLifecycleHelper uiHelper; //Facebook session lifecycle helper
	/**
	 * Set only by the Facebook user-info callback; updateUI sends nothing while it is null.
	 */
	private GraphUser user; //all information of user
	/**
	 * Routes every Facebook session state change into onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() { //callback used to realize onSessionStateChange function
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Only logs open or closed states and does not drive the login itself; the server request
	 * starts from the user-info callback instead.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) { //open
			Log.i(TAG, "Logged in..."); 
		} else if (state.isClosed()) { //close
			Log.i(TAG, "Logged out..."); 
		}
	}
	/**
	 * Steps run in a set order: the Facebook helper is created before anything else, the username
	 * is read before initView prefills it, and initView must find the views before initListener
	 * attaches handlers to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, callback); //initialize Facebook function
		uiHelper.onCreate(savedInstanceState); 

		// Build.VERSION.SDK is the API level as a string, so it is parsed to compare with
		// HONEYCOMB, level 11.
		Integer sdk_version = Integer.valueOf(Build.VERSION.SDK); //setFinishOnTouchOutside needs API level 11
		if(sdk_version >= Build.VERSION_CODES.HONEYCOMB) { //the version is at least 3.0
			this.setFinishOnTouchOutside(false);//Touch the window to close; false does not close
		}

		username = getIntent().getStringExtra("username");//get username

		// Android requires window features such as no-title to be requested before setContentView,
		// so these steps must stay ahead of the layout call.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //no title
		//full sreen
		Window myWindow = this.getWindow();
		myWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
				
		//set layout
		this.setContentView(ResourceUtil.getResourcesIdByName(this,"layout", "login"));
		//initialize view
		initView();
		//initialize listener
		initListener();
	}

	/**
	 * Re-reports an already open or closed active session, since state changes made while paused
	 * would not otherwise reach onSessionStateChange; then forwards to the helper.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		session = Session.getActiveSession();
		if (session != null && 
				(session.isOpened() || session.isClosed()) ) { //session is opened or closed
			onSessionStateChange(session, session.getState(), null); //return the current status
		}
		uiHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	/**
	 * Forwarding is required so that the result of the Facebook login screen reaches the session
	 * held by the helper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
	/**
	 * Only the first back event, with repeat count 0, counts as cancelling: it reports failure
	 * with the caller's extra data and finishes. Repeated back events and all other keys go to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK	&& event.getRepeatCount() == 0) {
			ViewUtil.notifyLoginResult("fail:"+ViewUtil.login_extradata); //callback the login failed information
			// handle the return key
			this.finish();
			handled = true;
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Looks up every view by resource name through ResourceUtil rather than R constants, so the
	 * layout must define each of these ids.
	 */
	private void initView() {
		account_edittext = (EditText)this.findViewById(ResourceUtil.getResourcesIdByName(this,"id", "account_edittext")); //account edit textbox
		password_edittext = (EditText)this.findViewById(ResourceUtil.getResourcesIdByName(this,"id", "password_edittext")); //password edit textbox
		login_button = (Button)this.findViewById(ResourceUtil.getResourcesIdByName(this,"id", "login_button")); //login button
		login_forgot_password = (TextView)this.findViewById(ResourceUtil.getResourcesIdByName(this,"id", "login_forgot_password")); //forgot password?
		regist_account_login_textview = (TextView)this.findViewById(ResourceUtil.getResourcesIdByName(this,"id", "regist_account_login_textview")); //register
		image_close_login = (ImageView)this.findViewById(ResourceUtil.getResourcesIdByName(this,"id", "image_close_login")); //close button
		return_arrow_login = (ImageView)this.findViewById(ResourceUtil.getResourcesIdByName(this,"id", "return_arrow_login")); //return to last layout
		facebook_login_button = (LoginButton)this.findViewById(ResourceUtil.getResourcesIdByName(this,"id", "facebook_login_button")); //facebook login button
		// Prefills only a non-empty username; a null or "" extra leaves the box empty.
		if(!"".equals(this.username) && this.username != null){ //set default username
			account_edittext.setText(this.username);
		}
		// The Facebook button is hidden here, so its user-info callback can fire only through a
		// button the user cannot see in this layout.
		facebook_login_button.setVisibility(View.GONE);
	}

	/**
	 * Sends the Facebook login to sdk.fbreg.php; it does nothing unless the active session is open
	 * and the GraphUser has been fetched.
	 */
	private void updateUI() { //sends the Facebook login to the server
		session = Session.getActiveSession(); //Returns the static Session object for the current application
		boolean enableButtons = (session != null && session.isOpened()); //true Open
		if (enableButtons && user != null) {
			Log.i(TAG, "user.getId(): "+user.getId());
			final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("device", "android"));//android phone
			params.add(new BasicNameValuePair("devicetype", ConstantUtil.getDevicetype()));//mobile phone name
			params.add(new BasicNameValuePair("deviceversion", ConstantUtil.getDeviceversion()));//system version
			params.add(new BasicNameValuePair("deviceudid", ConstantUtil.getDeviceudid(this)));
			params.add(new BasicNameValuePair("devicemac", ConstantUtil.getDevicemac(this)));
			params.add(new BasicNameValuePair("deviceidfa","-1"));//ios
			params.add(new BasicNameValuePair("appversion", ViewUtil.mAppversion));//version
			params.add(new BasicNameValuePair("appsflyerid", ViewUtil.appsflyerid));//AppsFlyer id
			String timestamp = ConstantUtil.getTimestamp();
			params.add(new BasicNameValuePair("timestamp", timestamp));
			params.add(new BasicNameValuePair("f", ViewUtil.mF));
			params.add(new BasicNameValuePair("fbid", user.getId()));//fb userid
			params.add(new BasicNameValuePair("fbtoken", session.getAccessToken()));//fb token
			params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
			params.add(new BasicNameValuePair("serverid", ViewUtil.mServerid));
			params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(ViewUtil.mContext)));
			params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(ViewUtil.mContext)));
			// Signs with the MD5 of timestamp, Facebook id, game id, server id and a fixed key
			// string, concatenated in that order; the same timestamp value is sent as a parameter,
			// so the server can rebuild the same string.
			params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp+user.getId()+ViewUtil.mGameid+ViewUtil.mServerid+"YOUR_SIGN_KEY")));//digital signature
			// Runs the request off the main thread; the reply comes back through the handler as
			// what=3, or what=2 with no obj when an IOException is thrown.
			new Thread(){
				@Override
				public void run() {
					//sdk.fbreg.php
					Message message = handler.obtainMessage();
					try {
						String loginResult = HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.fbreg.php", params,2);
						message.obj = loginResult;
						message.what = 3;
						handler.sendMessage(message);
					} catch (IOException e) {
						// Network is not good
						message.what = 2;
						handler.sendMessage(message);
					}
				}
			}.start();
		}
	}

	/**
	 * the initialization of listeners
	 */
	private void initListener() {
		facebook_login_button.setUserInfoChangedCallback(new UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser user) {
				// Stores the user before calling updateUI, which reads this field.
				LoginActivity.this.user = user; //facebook user info
				updateUI();
			}
		});

		regist_account_login_textview.setOnClickListener(new OnClickListener() { //register
			public void onClick(View v) {
				// Each navigation button finishes this screen after starting the next one, so it
				// does not stay on the back stack.
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
				LoginActivity.this.finish();
			}
		});

		return_arrow_login.setOnClickListener(new OnClickListener() {//return to the last one layout(logwelcome)
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, LoginWelcomeActivity.class));
				LoginActivity.this.finish();
			}
		});

		image_close_login.setOnClickListener(new OnClickListener() { //close
			@Override
			public void onClick(View arg0) {
				// Closing reports the same failure string as the back key.
				ViewUtil.notifyLoginResult("fail:"+ViewUtil.login_extradata); //callback the login failed information
				LoginActivity.this.finish();
			}
		});

		login_forgot_password.setOnClickListener(new OnClickListener() { //forgot password
			@Override
			public void onClick(View arg0) {				
				startActivity(new Intent(LoginActivity.this,
						ForgotPasswordActivity.class));
			}
		});

		// Builds every parameter first, then checks username, password and network in that order;
		// only when all pass does a request start.
		login_button.setOnClickListener(new OnClickListener() { //login button
			public void onClick(View v) {

				// Hides the soft keyboard when a view has focus, so the toasts below stay visible.
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
				if (im != null && getCurrentFocus() != null) {  

					im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
				}
				final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("timestamp", ConstantUtil.getTimestamp()));
				params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
				params.add(new BasicNameValuePair("serverid", ViewUtil.mServerid));
				params.add(new BasicNameValuePair("logintype", "1"));//1--Normal login
				params.add(new BasicNameValuePair("device", "android"));
				params.add(new BasicNameValuePair("devicetype", ConstantUtil.getDevicetype()));
				params.add(new BasicNameValuePair("deviceversion", ConstantUtil.getDeviceversion()));
				params.add(new BasicNameValuePair("deviceudid", ConstantUtil.getDeviceudid(LoginActivity.this)));
				params.add(new BasicNameValuePair("devicemac", ConstantUtil.getDevicemac(LoginActivity.this)));
				params.add(new BasicNameValuePair("deviceidfa","-1"));//ios
				params.add(new BasicNameValuePair("appversion", ViewUtil.mAppversion));//version
				params.add(new BasicNameValuePair("appsflyerid", ViewUtil.appsflyerid));//AppsFlyer id
				params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(LoginActivity.this)));
				params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(LoginActivity.this)));
				// Both values are trimmed, so an entry of only spaces counts as empty and triggers
				// the matching "not empty" toast.
				String username = account_edittext.getText().toString().trim();
				String password = password_edittext.getText().toString().trim();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				// The signature takes the trimmed username and password with login type "1",
				// matching the values sent above.
				params.add(new BasicNameValuePair("sign", ConstantUtil.getSign(username, ViewUtil.mGameid, password,"1")));

				if(!"".equals(username) && username != null){
					if(!"".equals(password) && password != null){
						//check if network is available
						if (!NetTool.isNetworkAvailable(LoginActivity.this)) {
							Toast toast = Toast.makeText(
									LoginActivity.this,
									ResourceUtil
											.getResourcesIdByName(LoginActivity.this,"string", "network_unavailable"),
											Toast.LENGTH_LONG);
							toast.show();
							return;
						}else{
							//Logging in...
							Toast toast = Toast.makeText(
									LoginActivity.this,
									ResourceUtil
											.getResourcesIdByName(LoginActivity.this,"string", "loging"),
											Toast.LENGTH_SHORT);
							toast.show();
							//start new Thread
							new Thread(){
								@Override
								public void run() {
									// The message comes from the handler, so whatever the thread
									// sends is handled on the main thread that created the
									// handler; what=1 carries the reply string, and what=2 means
									// the request threw an IOException.
									Message message = handler.obtainMessage();
									try {
										String loginResult = HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.login.php", params,2);
										message.obj = loginResult;
										message.what = 1;
										handler.sendMessage(message);
									} catch (IOException e) {
										// Network is not good
										message.what = 2;
										handler.sendMessage(message);
									}
								}
							}.start();
						}
					}else{//Please enter your password
						Toast toast = Toast.makeText(
								LoginActivity.this,
								ResourceUtil
										.getResourcesIdByName(LoginActivity.this,"string", "password_not_empty"),
										Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
				}else{//Please enter the account
					Toast toast = Toast.makeText(
							LoginActivity.this,
							ResourceUtil
									.getResourcesIdByName(LoginActivity.this,"string", "username_not_empty"),
									Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
			}
		});
	}

	/**
	 * Handles replies on the main thread: 1 is a password login reply, 2 a network failure, 3 a
	 * Facebook login reply.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) { //android to handle different information
			switch (msg.what) {
			case 1://The normal login callback	
				String loginResult = (String) msg.obj;
				LoginResultBean loginResultBean = parseLoginResult(loginResult);
				if("ok".equals(loginResultBean.getLoginresult())){//Login success
					// Sends the fourth colon-separated field plus the extra data; for
					// "ok:42:alice:abc" that is "abc:" followed by ViewUtil.login_extradata.
					// parseLoginResult only reports "ok" when there are more than three fields, so
					// index 3 exists here.
					ViewUtil.notifyLoginResult(loginResult.split(":")[3]+":"+ViewUtil.login_extradata); //Returns the login success information		
					ViewUtil.saveUsernameAndCookie(loginResultBean);
					//save the current user to the preferences
					ViewUtil.sp.edit().putString("currentuser", loginResultBean.getUsername()+":"+loginResultBean.getCookie()+":"+loginResultBean.getUserid()).commit();
					LoginActivity.this.finish();
				}else{
					//wrong reason
					String errorinfo = loginResultBean.getErrorinfo();
					showLoginError(errorinfo);
				}
				break;
			case 2: //Network is not good!!
				Toast toast2 = Toast.makeText(
						LoginActivity.this,
						ResourceUtil
								.getResourcesIdByName(LoginActivity.this,"string", "network_not_good"),
								Toast.LENGTH_LONG);
				toast2.show();
				break;
			case 3: //The callback of the FB login
				// The Facebook token is cleared as soon as any reply arrives, success or not.
				// Unlike case 1, this branch only notifies and finishes and does not save the user
				// to preferences.
				session.closeAndClearTokenInformation();
				String fbloginResult = (String) msg.obj;
				LoginResultBean fbloginResultBean = parseLoginResult(fbloginResult);
				if("ok".equals(fbloginResultBean.getLoginresult())){//login success
					ViewUtil.notifyLoginResult(fbloginResult.split(":")[3]+":"+ViewUtil.login_extradata); //Returns the login success information
					LoginActivity.this.finish();
				}else{
					//wrong reason
					String errorinfo = fbloginResultBean.getErrorinfo();
					showLoginError(errorinfo);
				}
				break;
			}
		}
	};

	/**
	 * Splits a reply of the form result:userid:username:cookie on colons. "ok:42:alice:abc" gives
	 * result "ok", user id "42", username "alice" and cookie "abc". A null or empty reply leaves
	 * every field of the new bean unset.
	 */
	private LoginResultBean parseLoginResult(String loginResult) {
		LoginResultBean loginResultBean = new LoginResultBean();
		if(!"".equals(loginResult) && loginResult != null){
			String[] loginResults = loginResult.split(":");
			// Any reply with three or fewer fields counts as "fail", even when its first field is
			// "ok".
			loginResultBean.setLoginresult(loginResults.length > 3 ? loginResults[0] : "fail");
			if("ok".equals(loginResultBean.getLoginresult())){
				loginResultBean.setUserid(loginResults[1]);
				loginResultBean.setUsername(loginResults[2]);
				loginResultBean.setCookie(loginResults[3]);
			}else if(loginResults.length > 1){
				loginResultBean.setErrorinfo(loginResults[1]);
			}
		}
		return loginResultBean;
	}

	/**
	 * Maps the server error code to a long toast from a string resource; the code is compared as a
	 * string, so "06" matches no branch.
	 */
	private void showLoginError(String errorinfo) {
		if("1".equals(errorinfo)){ //signing error
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "signature_failed"),
							Toast.LENGTH_LONG);
			toast1.show();
		}else if("2".equals(errorinfo)){ //expire
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "timestamp_expires"),
							Toast.LENGTH_LONG);
			toast1.show();
		}else if("3".equals(errorinfo)){ //wrong parameter
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "parameter_not_formatted"),
							Toast.LENGTH_LONG);
			toast1.show();
		}else if("4".equals(errorinfo)){ //lock
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "user_locked"),
							Toast.LENGTH_LONG);
			toast1.show();
		}else if("5".equals(errorinfo)){ //illegal
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "illegal_user"),
							Toast.LENGTH_LONG);
			toast1.show();
		}else if("6".equals(errorinfo)){
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "u_p_not_pass"),
							Toast.LENGTH_LONG);
			toast1.show();
		}else if("7".equals(errorinfo)){ //cookie error
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "cookie_fail"),
							Toast.LENGTH_LONG);
			toast1.show();
		}else if("8".equals(errorinfo)){ // The password has been incorrectly entered five times
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "password_error_five"),
							Toast.LENGTH_LONG);
			toast1.show();
		}else if("9".equals(errorinfo)){ //phone not land
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "phone_not_land"),
							Toast.LENGTH_LONG);
			toast1.show();
		}else if("11".equals(errorinfo)){ //The account has not yet been activated
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "account_not_activated"),
							Toast.LENGTH_LONG);
			toast1.show();
		}else if("998".equals(errorinfo)){ //SDK disabled
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "sdk_disabled"),
							Toast.LENGTH_LONG);
			toast1.show();
		}else if("999".equals(errorinfo)){ //System exception
			Toast toast1 = Toast.makeText(
					LoginActivity.this,
					ResourceUtil
							.getResourcesIdByName(LoginActivity.this,"string", "system_abnormality"),
							Toast.LENGTH_LONG);
			toast1.show();
		}
	}

}
