/*
 * Callback that receives store billing results through ViewUtil.notifybillingResult.
 */
package com.welriria.androidsdk.pay;

public interface IKXPayObserver {

	void billingResult(String billingResult);
}
