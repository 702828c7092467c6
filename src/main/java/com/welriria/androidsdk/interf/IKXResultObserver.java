/*
 * Game-side callbacks for SDK results. Each string ends with the game's extradata, after a status
 * such as ok, fail, the login cookie or the order id.
 */
package com.welriria.androidsdk.interf;

public interface IKXResultObserver {

	void loginResult(String loginResult);

	void logoutResult(String logoutResult);

	void addroleResult(String addroleResult);

	void iospayResult(String iospayResult);

	void startsResult(String startsResult);
}
