/*
 * Shows a payment-method picker and hands the chosen payment off to another component. onCreate
 * reads user, role, server and remark strings from the launching Intent, then parses the
 * "extradata" JSON string for on/off flags, titles and product fields that decide which buttons
 * show. The Google button builds an order JSON and calls ViewUtil.payRequest; the platform button
 * starts PlatformPayActivity; the direct button delegates to DirectPayUtils. Both the Google and
 * platform paths store the raw extradata in the static ViewUtil.pay_extradata before leaving and
 * then finish this screen.
 */
package com.welriria.androidsdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.androidsdk.direct.pay.DirectPayUtils;
import com.welriria.androidsdk.platform.pay.PlatformPayActivity;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PayInterfaceActivity extends Activity {
	Button pay_goole_button , pay_platform_button,pay_direct_01, pay_direct_02 ;
	ImageView image_close_login;
	/**
	 * Defaults of false keep a method's button hidden when its flag could not be read.
	 */
	private boolean google_payment_enable = false;
	private boolean platform_payment_enable = false;
	private boolean direct_payment_enable = false;
	private String direct_platform_01, direct_title;
	private String interface_title;
	
	String amount, appName, productid, price, roleName;
	String userid, roleid,serverid,remark,extradata;
	TextView pay_interface_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourcesIdByName(PayInterfaceActivity.this, "layout", "pay_interface"));
		pay_goole_button = (Button)findViewById(ResourceUtil.getResourcesIdByName(PayInterfaceActivity.this, "id", "pay_goole_button"));
		pay_platform_button = (Button)findViewById(ResourceUtil.getResourcesIdByName(PayInterfaceActivity.this, "id", "pay_platform_button"));
		pay_direct_01 = (Button)findViewById(ResourceUtil.getResourcesIdByName(PayInterfaceActivity.this, "id", "pay_direct_01"));
		pay_direct_02 =(Button)findViewById(ResourceUtil.getResourcesIdByName(PayInterfaceActivity.this, "id", "pay_direct_02"));
		// The second direct button is always hidden and gets no click listener.
		pay_direct_02.setVisibility(View.GONE);
		image_close_login = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "image_close_login"));
		pay_interface_text = (TextView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "pay_interface_text"));
		
		userid = getIntent().getStringExtra("userid");
		roleid = getIntent().getStringExtra("roleid");
		serverid = getIntent().getStringExtra("serverid");
		remark = getIntent().getStringExtra("remark");
		extradata = getIntent().getStringExtra("extradata");
		JSONObject jb;

		// All keys are read in one try block, so the first missing or mistyped key stops parsing;
		// every field after it keeps its default (false or null). For example, if "direct_title"
		// is absent, interface_title, amount, price, roleName, appName and productid all stay
		// null.
		try {
			jb = new JSONObject(extradata);
			google_payment_enable = jb.getBoolean("google_payment_enable");
			platform_payment_enable = jb.getBoolean("platform_payment_enable");
			direct_payment_enable = jb.getBoolean("direct_payment_enable");
			direct_platform_01 = jb.getString("direct_platform_01");
			direct_title = jb.getString("direct_title");
			interface_title = jb.getString("interface_title");
			
			amount = jb.getString("amount");
			price = jb.getString("price");
			roleName = jb.getString("roleName");
			appName = jb.getString("appName");
			productid = jb.getString("productid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
		if(google_payment_enable){
			pay_goole_button.setVisibility(View.VISIBLE);
		}else{
			pay_goole_button.setVisibility(View.GONE);
		}
		
		if(platform_payment_enable){
			pay_platform_button.setVisibility(View.VISIBLE);
		}else{
			pay_platform_button.setVisibility(View.GONE);
		}
		
		// The title view is shown only for a non-null, non-empty title.
		if(interface_title != null && !interface_title.equals("")){
			pay_interface_text.setVisibility(View.VISIBLE);
			pay_interface_text.setText(interface_title);
		}else{
			pay_interface_text.setVisibility(View.GONE);
		}
		// When direct payment is enabled the button is shown; its layout text is replaced by
		// direct_title only if direct_platform_01 is non-empty.
		if(direct_payment_enable){
			pay_direct_01.setVisibility(View.VISIBLE);
			if(direct_platform_01 != null && !direct_platform_01.equals("")){
				pay_direct_01.setVisibility(View.VISIBLE);
				pay_direct_01.setText(direct_title);
			}
		}else{
			pay_direct_01.setVisibility(View.GONE);
		}
		
		//google点击事件监听
		pay_goole_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtil.pay_extradata  = extradata;
				Log.i("info", "---------payRequest()");
				// Builds the order payload from the parsed product fields, with a fixed title of
				// "pay" and roleName sent as "username".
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
				// Sends both the order JSON and the raw extradata, then closes the picker.
				ViewUtil.payRequest(userid, roleid, serverid, remark, jb.toString(), extradata);
				PayInterfaceActivity.this.finish();
				
			}
			
		});
		
		//平台支付点击事件监听
				pay_platform_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewUtil.pay_extradata  = extradata;
						// Only the four id and remark strings go in the Intent; extradata is not
						// added as an extra.
						Intent intent = new Intent(PayInterfaceActivity.this, PlatformPayActivity.class);
						intent.putExtra("userid", userid);
						intent.putExtra("roleid", roleid);
						intent.putExtra("serverid", serverid);
						intent.putExtra("remark", remark);
						startActivity(intent);
						PayInterfaceActivity.this.finish();
						
					}
					
				});
				//Direct支付点击事件监听
				pay_direct_01.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike the other two paths, this one neither sets ViewUtil.pay_extradata
						// nor finishes the picker, so this screen stays on the back stack.
						DirectPayUtils directPayUtils = new DirectPayUtils(PayInterfaceActivity.this, direct_platform_01, ViewUtil.mGameid);
						directPayUtils.payView(userid, roleid, serverid, remark, direct_platform_01, extradata);
						
					}
					
				});
				
				//结束此Act，返回到游戏界面
				image_close_login.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View arg0) 
					 {
						 // Closing starts no payment call.
						 PayInterfaceActivity.this.finish();
					 }
					});
	}
}
