package com.facebook.model;

/**
 * Stand-in for the Facebook SDK's user record (sign-in service, not rebuilt here).
 */
public interface GraphUser {
	String getId();
}
