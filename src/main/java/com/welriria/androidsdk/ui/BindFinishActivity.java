/*
 * Shows a confirmation screen after a bind email has been sent, with the address on screen and
 * three actions: close, go back to BindEmailActivity to rebind, or finish by logging in again with
 * the cookie that was passed in. The login request runs on a background thread, which posts its
 * outcome to the handler field. The handler parses the colon-separated response, then either
 * reports success through ViewUtil and stores the current user, or shows an error toast. The four
 * string fields are filled from the launching intent in onCreate, before any listener can fire.
 */
package com.welriria.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class BindFinishActivity extends Activity {

	private ImageView image_close_bind_finish;
	private Button    bind_finish_button;
	private Button    rebind_bind_finish_button;
	/**
	 * These values come from the launching intent. username, cookie and userid are forwarded on
	 * rebind, cookie is also the login name and part of the signature, and email is only
	 * displayed.
	 */
	String            username;
	String            cookie;
	String            userid;
	String            email;
	private TextView  email_has_send2_bind_finish;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Build.VERSION.SDK is a string, so it is parsed before the HONEYCOMB comparison.
		// setFinishOnTouchOutside exists only from that level on, hence the guard and the NewApi
		// suppression.
		Integer sdk_version = Integer.valueOf(Build.VERSION.SDK);
		if (sdk_version >= Build.VERSION_CODES.HONEYCOMB) {
		     setFinishOnTouchOutside(false);
		}
		// Window features must be requested before setContentView, so these two steps have to stay
		// ahead of the layout call.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Layout and view ids are looked up by name at runtime through ResourceUtil rather than
		// through generated R constants.
		this.setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "bind_finish"));
		
		Intent intent = getIntent();
        username = intent.getStringExtra("username");
        cookie = intent.getStringExtra("cookie");
        userid = intent.getStringExtra("userid");
        email = intent.getStringExtra("email");
		
		// initview must run first, because initListener attaches listeners to the views it looks
		// up.
		initview();
    	initListener();
	}
	private void initview() {
		 image_close_bind_finish = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "image_close_bind_finish"));
		 bind_finish_button =(Button)  findViewById(ResourceUtil.getResourcesIdByName(this, "id", "bind_finish_button"));
		 
		 rebind_bind_finish_button =(Button)  findViewById(ResourceUtil.getResourcesIdByName(this, "id", "rebind_bind_finish_button"));
		 email_has_send2_bind_finish =(TextView)findViewById(ResourceUtil.getResourcesIdByName(this, "id", "email_has_send2_bind_finish"));
		 email_has_send2_bind_finish.setText(email);
	}
	private void initListener() {
		rebind_bind_finish_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only userid, cookie and username are forwarded, not email. This screen finishes
				// so it does not stay on the back stack under BindEmailActivity.
				Intent intent = new Intent();
                intent.putExtra("userid",userid);
                intent.putExtra("cookie",cookie);
                intent.putExtra("username",username);
                intent.setClass(BindFinishActivity.this,  BindEmailActivity.class);
                BindFinishActivity.this.startActivity(intent);
                BindFinishActivity.this.finish();
			}
		});
		
		image_close_bind_finish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BindFinishActivity.this.finish();
			}
		});
		bind_finish_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Without a network connection only a toast is shown and no request is built.
				 if(!NetTool.isNetworkAvailable(BindFinishActivity.this)){
		        		Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "network_unavailable"), Toast.LENGTH_LONG).show();
		        	}else{
		        		//登录认证 
		        		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();  
		        		// The timestamp is read once because the same value must appear both in
		        		// the params and in the signature.
		        		String timestamp =ConstantUtil.getTimestamp();
		        		params.add(new BasicNameValuePair("timestamp",timestamp));
		        		params.add(new BasicNameValuePair("gameid",ViewUtil.mGameid));
		        		params.add(new BasicNameValuePair("serverid",ViewUtil.mServerid));
		        		params.add(new BasicNameValuePair("logintype","2"));//2 cookie自动登陆
		        		params.add(new BasicNameValuePair("device","android"));
		        		params.add(new BasicNameValuePair("devicetype",ConstantUtil.getDevicetype()));
		        		params.add(new BasicNameValuePair("deviceversion",ConstantUtil.getDeviceversion()));
		        		params.add(new BasicNameValuePair("deviceudid",ConstantUtil.getDeviceudid(BindFinishActivity.this)));
		        		params.add(new BasicNameValuePair("devicemac",ConstantUtil.getDevicemac(BindFinishActivity.this)));
		        		params.add(new BasicNameValuePair("deviceidfa","-1"));
		        		params.add(new BasicNameValuePair("appversion",ViewUtil.mAppversion));
		        		params.add(new BasicNameValuePair("appsflyerid",ViewUtil.appsflyerid));
		        		params.add(new BasicNameValuePair("sdktitle",ConstantUtil.getSdktitle(BindFinishActivity.this)));
		        		params.add(new BasicNameValuePair("sdkversion",ConstantUtil.getSdkversion(BindFinishActivity.this)));
		        		// The username field carries the cookie, which fits login type 2 as the
		        		// existing comment describes.
		        		params.add(new BasicNameValuePair("username",cookie));
		        		// The sign is the MD5 of timestamp, cookie, game id, "2", "android" and a
		        		// fixed trailing string, joined with no separators. It must stay in step
		        		// with the timestamp, username, gameid, logintype and device values sent
		        		// above.
		        		String mkey =  MD5.encryption(timestamp+cookie+ViewUtil.mGameid+"2"+"android"+"APP_SECRET_PLACEHOLDER");
		        		params.add(new BasicNameValuePair("sign",mkey));
		                
		        		// The progress toast is shown before the thread starts, so it appears even
		        		// if the request fails quickly.
		        		Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "loging"), Toast.LENGTH_SHORT).show();
		        		
		        		
		        		// The HTTP call runs off the UI thread. Its result returns as message
		        		// what=1 with the raw response string, or what=2 on IOException, so all UI
		        		// work happens in handler.
		        		new Thread(){
		            		@Override
		            		public void run() {
		            			Message msg = handler.obtainMessage();
		            			String loginResult;
		            			try {
		            				loginResult = HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.login.php", params,1);
		            				msg.obj=loginResult;
		            				msg.what=1;
		        					handler.sendMessage(msg);
		            				
		            			} catch (IOException e) {
		            				msg.what=2;
		        					handler.sendMessage(msg);
		            			}
		            		}
		            	}.start();
		        	}
				
			}
		});
		
	}
	/**
	 * The handler is created as an instance field while the activity is constructed on the main
	 * thread, so handleMessage runs on the main looper, where toasts and finish are allowed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String loginResult;
			LoginResultBean loginResultBean;
			switch (msg.what) {
			case 1:
				 loginResult = (String)msg.obj;
				 loginResultBean = parseLoginResult(loginResult);
				 // When this static flag on LoginAgainActivity is set, the username gets the
				 // "kuaike" prefix before being saved, so both saveUsernameAndCookie and the
				 // stored current user carry it.
				 if(LoginAgainActivity.kuaikeFlag){
					 loginResultBean.setUsername("kuaike"+loginResultBean.getUsername());
				 }
				
				if("ok".equals(loginResultBean.getLoginresult())){
					// The fourth colon field of the raw response is passed on, joined to
					// login_extradata. For "ok:42:alice:abc" the listener receives "abc:" followed
					// by the extra data.
					ViewUtil.notifyLoginResult(loginResult.split(":")[3]+":"+ViewUtil.login_extradata);
					ViewUtil.saveUsernameAndCookie(loginResultBean);
					
			        /*** 保存当前用户 ***/
					ViewUtil.sp.edit().putString("currentuser", loginResultBean.getUsername()+":"+loginResultBean.getCookie() + ":"+loginResultBean.getUserid()).commit();
					
					// The screen finishes only on success, so after an error the user can retry or
					// rebind.
					BindFinishActivity.this.finish();
				}else{
					showLoginError(loginResultBean.getErrorinfo());
				}
				
				break;
			case 2:
				 // On a network failure the screen stays open and only this toast is shown.
				 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "network_not_good"), Toast.LENGTH_LONG).show();
				break;

			}

		}
	};
	/**
	 * Splits the response on ':' into a bean. The first field counts as the result only when there
	 * are more than three fields; "ok:42:alice:abc" gives userid 42, username alice and cookie
	 * abc. Shorter responses are marked "fail", and any second field becomes the error code, so
	 * "fail:6" gives error "6". Null or empty input returns a bean with no values set.
	 */
	private LoginResultBean  parseLoginResult(String rawloginResult){
		LoginResultBean  loginResultBean = new LoginResultBean();
		 if(!"".equals(rawloginResult) && null!=rawloginResult){
		 String[] tempArr = rawloginResult.split(":");
		 loginResultBean.setLoginresult(tempArr.length > 3 ? tempArr[0] : "fail");
		 if("ok".equals(loginResultBean.getLoginresult())){
			 loginResultBean.setUserid(tempArr[1]);
			 loginResultBean.setUsername(tempArr[2]);
			 loginResultBean.setCookie(tempArr[3]);
		 }else if(tempArr.length > 1){
			 loginResultBean.setErrorinfo(tempArr[1]);
		 }
		 }
		 return loginResultBean;
	 }
	
	/**
	 * Maps a server error code to a long toast with a matching string resource. Codes outside the
	 * listed set, such as "10", or a null code show nothing.
	 */
	private void showLoginError(String errorcode){
		 if("1".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "signature_failed"), Toast.LENGTH_LONG).show();
		 }else if("2".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "timestamp_expires"), Toast.LENGTH_LONG).show();
		 }else if("3".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "parameter_not_formatted"), Toast.LENGTH_LONG).show();
		 }else if("4".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "user_locked"), Toast.LENGTH_LONG).show();
		 }else if("5".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "illegal_user"), Toast.LENGTH_LONG).show();
		 }else if("6".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "u_p_not_pass"), Toast.LENGTH_LONG).show();
		 }else if("7".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "cookie_fail"), Toast.LENGTH_LONG).show();
		 }else if("8".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "password_error_five"), Toast.LENGTH_LONG).show();
		 }else if("9".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "phone_not_land"), Toast.LENGTH_LONG).show();
		 }else if("11".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "account_not_activated"), Toast.LENGTH_LONG).show();

		 }else if("998".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "sdk_disabled"), Toast.LENGTH_LONG).show();
		 }else if("999".equals(errorcode)){
			 Toast.makeText(BindFinishActivity.this, ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string", "system_abnormality"), Toast.LENGTH_LONG).show();
		 }
	 }
}
