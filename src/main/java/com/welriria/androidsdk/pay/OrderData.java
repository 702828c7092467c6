/*
 * Serializable record of one purchase's order fields, all kept as strings so it can be written out
 * when payment reporting fails and submitted again on a later payment. It has only plain setters
 * and accessors. toString lists every field for logging.
 */
package com.welriria.androidsdk.pay;

import java.io.Serializable;

/**
 * 支付失败时序列化保存的订单，下次支付时恢复提交
 */
public class OrderData implements Serializable {

	/**
	 * Fixed serial version, so stored orders stay readable across builds while the fields stay
	 * compatible. Renaming or retyping fields can make previously saved orders fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String userid;
	private String roleid;
	private String gameid;
	private String serverid;
	private String orderid;
	private String productid;
	private String description;
	private String price;
	private String amount;
	private String currency;
	private String gold;
	private String callback;
	/**
	 * Has a setter but no getter, so after deserializing it can only be read through toString.
	 */
	private String timestamp;
	private String platform;
	private String sdktitle;
	private String sdkversion;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getRoleid() {
		return roleid;
	}

	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}

	public String getGameid() {
		return gameid;
	}

	public void setGameid(String gameid) {
		this.gameid = gameid;
	}

	public String getServerid() {
		return serverid;
	}

	public void setServerid(String serverid) {
		this.serverid = serverid;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String getProductid() {
		return productid;
	}

	public void setProductid(String productid) {
		this.productid = productid;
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

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getGold() {
		return gold;
	}

	public void setGold(String gold) {
		this.gold = gold;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getSdktitle() {
		return sdktitle;
	}

	public void setSdktitle(String sdktitle) {
		this.sdktitle = sdktitle;
	}

	public String getSdkversion() {
		return sdkversion;
	}

	public void setSdkversion(String sdkversion) {
		this.sdkversion = sdkversion;
	}

	@Override
	public String toString() {
		// Lists all sixteen fields in declaration order. It is the only accessor that exposes
		// timestamp.
		return "OrderData [userid=" + userid + ", roleid=" + roleid + ", gameid=" + gameid + ", serverid=" + serverid + ", orderid=" + orderid + ", productid=" + productid + ", description=" + description + ", price=" + price + ", amount=" + amount + ", currency=" + currency + ", gold=" + gold + ", callback=" + callback + ", timestamp=" + timestamp + ", platform=" + platform + ", sdktitle=" + sdktitle + ", sdkversion=" + sdkversion + "]";
	}
}
