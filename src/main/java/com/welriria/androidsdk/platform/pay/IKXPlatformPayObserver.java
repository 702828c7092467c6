/*
 * Callback that receives platform point billing results through
 * ViewUtil.notifyPlatformbillingResult.
 */
package com.welriria.androidsdk.platform.pay;

public interface IKXPlatformPayObserver {

	void platformBillingResult(String platformBillingResult);
}
