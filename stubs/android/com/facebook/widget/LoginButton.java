package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK's login button (sign-in service, not rebuilt here): a plain button
 * that never fetches a user.
 */
public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
	}
}
