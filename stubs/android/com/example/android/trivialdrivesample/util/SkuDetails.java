package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Own small replacement for the billing sample's product details (outside code).
 */
public class SkuDetails {
	private final String sku;
	private final String priceAmountMicros;
	private final String priceCurrencyCode;

	public SkuDetails(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		sku = object.getString("productId");
		priceAmountMicros = object.optString("price_amount_micros");
		priceCurrencyCode = object.optString("price_currency_code");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice_amount_micros() {
		return priceAmountMicros;
	}

	public String getPrice_currency_code() {
		return priceCurrencyCode;
	}
}
