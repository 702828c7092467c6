/*
 * One purchasable item as plain string fields, built from the fixed tables in IapUtils. price is
 * display text such as "1000 KRW", while gold, price_amount_micros and price_currency_code are
 * kept separately as strings.
 */
package com.welriria.androidsdk.pay;

public class ProductBean {

	private String productId;
	private String tile;
	private String description;
	private String price;
	/**
	 * Empty for the store rows in IapUtils, while platform rows put the point count here, e.g.
	 * "500".
	 */
	private String price_amount_micros;
	private String price_currency_code;
	private String gold;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getTile() {
		return tile;
	}

	public void setTile(String tile) {
		this.tile = tile;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPrice_amount_micros() {
		return price_amount_micros;
	}

	public void setPrice_amount_micros(String price_amount_micros) {
		this.price_amount_micros = price_amount_micros;
	}

	public String getPrice_currency_code() {
		return price_currency_code;
	}

	public void setPrice_currency_code(String price_currency_code) {
		this.price_currency_code = price_currency_code;
	}

	public String getGold() {
		return gold;
	}

	public void setGold(String gold) {
		this.gold = gold;
	}
}
