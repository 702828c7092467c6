package com.facebook;

/**
 * Stand-in for the Facebook SDK's session (sign-in service, not rebuilt here): there is never an
 * active session, so Facebook sign-in is not offered.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private SessionState state = SessionState.CLOSED;

	public static Session getActiveSession() {
		return null;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return "";
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}
}
