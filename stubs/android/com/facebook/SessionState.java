package com.facebook;

/**
 * Stand-in for the Facebook SDK's session state (sign-in service, not rebuilt here).
 */
public enum SessionState {
	OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
