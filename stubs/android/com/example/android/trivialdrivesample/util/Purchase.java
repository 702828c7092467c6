package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Own small replacement for the billing sample's purchase (outside code): the purchase data that
 * Play returns, with its signature.
 */
public class Purchase {
	private final String json;
	private final String orderId;
	private final String sku;
	private final String token;

	public Purchase(String json, String signature) throws JSONException {
		this.json = json;
		JSONObject object = new JSONObject(json);
		orderId = object.optString("orderId");
		sku = object.getString("productId");
		token = object.getString("purchaseToken");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase:" + json;
	}
}
