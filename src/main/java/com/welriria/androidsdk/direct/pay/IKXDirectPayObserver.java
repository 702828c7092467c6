/*
 * Callback that receives direct top-up results as orderId:extradata or fail:extradata.
 */
package com.welriria.androidsdk.direct.pay;

public interface IKXDirectPayObserver {

	void directBillingResult(String directBillingResult);
}
