/*
 * Shows a static forgot-password screen whose only action is the back arrow, which closes the
 * activity. It sets up the window as BindFinishActivity does: not dismissed by outside touches, no
 * title bar, full screen.
 */
package com.welriria.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.welriria.androidsdk.util.ResourceUtil;

@SuppressLint("NewApi")
public class ForgotPasswordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The version string is parsed for the HONEYCOMB check, because setFinishOnTouchOutside is
		// unavailable below that level.
		Integer sdk_version = Integer.valueOf(Build.VERSION.SDK);
		if (sdk_version >= Build.VERSION_CODES.HONEYCOMB) {
		     setFinishOnTouchOutside(false);
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "forgot_password"));
		
		// The arrow is found by resource name and not cast, since only its click listener is
		// needed.
		findViewById(ResourceUtil.getResourcesIdByName(this, "id", "forgot_password_return_arrow")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgotPasswordActivity.this.finish();
			}
		});
		
	}

}
