/*
 * Holds the server URLs and Google Play key that ViewUtil.initialize fills in, plus two fixed
 * product tables that are turned into bean lists. Each call maps the rows by position through
 * product into fresh beans, so callers can change the returned beans without touching the tables.
 */
package com.welriria.androidsdk.util;

import com.welriria.androidsdk.pay.ProductBean;
import com.welriria.androidsdk.platform.pay.PlatformProductBean;

import java.util.ArrayList;

public class IapUtils {

	// 由ViewUtil.initialize按字符串资源base_url设置
	public static String BASE_URL;
	/**
	 * Built from BASE_URL in initialize, so it stays null until initialize runs.
	 */
	public static String NOTICE_URL;

	// 平台点数支付
	public static final String PLATFORM = "platform";

	// 是否使用cp提供的orderid
	public static boolean ISORDERID = false;

	// Google Play 公钥（字符串资源base64_encoded_public_key）
	public static String base64EncodedPublicKey;

	// 商品顺序与PaymentBaseActivity.initMicrosAndCode一致
	private static final String[][] PRODUCTS = {
			{ "zgjden_gold_100", "100 Gold", "100 gold pieces", "1000 KRW", "100", "", "" },
			{ "zgjden_gold_500", "500 Gold", "500 gold pieces", "5000 KRW", "500", "", "" },
			{ "zgjden_gold_1000", "1000 Gold", "1000 gold pieces", "10000 KRW", "1000", "", "" },
			{ "zgjden_gold_2000", "2000 Gold", "2000 gold pieces", "20000 KRW", "2000", "", "" },
			{ "zgjden_gold_5000", "5000 Gold", "5000 gold pieces", "50000 KRW", "5000", "", "" },
			{ "zgjden_gold_10000", "10000 Gold", "10000 gold pieces", "100000 KRW", "10000", "", "" },
			{ "zgjden_month_card", "Month card", "Daily gold for 30 days", "80000 KRW", "9000", "", "" },
			{ "zgjden_gift_pack", "Gift pack", "Gold and items", "100000 KRW", "11000", "", "" } };

	/**
	 * These rows fill the last two columns with a point count and "points", which the store rows
	 * leave empty.
	 */
	private static final String[][] PLATFORM_PRODUCTS = {
			{ "zgjden_point_100", "100 Gold", "100 gold pieces", "100 points", "100", "100", "points" },
			{ "zgjden_point_500", "500 Gold", "500 gold pieces", "500 points", "500", "500", "points" },
			{ "zgjden_point_1000", "1000 Gold", "1000 gold pieces", "1000 points", "1000", "1000", "points" } };

	/**
	 * Returns a new list of store products in table order on each call.
	 */
	public static ArrayList<ProductBean> getProductBeanList() {
		ArrayList<ProductBean> list = new ArrayList<ProductBean>();
		for (String[] p : PRODUCTS) {
			list.add(product(new ProductBean(), p));
		}
		return list;
	}

	public static ArrayList<PlatformProductBean> getProductBeanListForPlatform() {
		ArrayList<PlatformProductBean> list = new ArrayList<PlatformProductBean>();
		for (String[] p : PLATFORM_PRODUCTS) {
			list.add(product(new PlatformProductBean(), p));
		}
		return list;
	}

	// p: productId, tile, description, price, gold, price_amount_micros, price_currency_code
	private static <T extends ProductBean> T product(T bean, String[] p) {
		// Columns are read by position, and index 4 (gold) comes before 5 and 6, unlike the bean's
		// field order. For example, { id, title, desc, "500 points", "500", "500", "points" } sets
		// gold "500" and currency code "points".
		bean.setProductId(p[0]);
		bean.setTile(p[1]);
		bean.setDescription(p[2]);
		bean.setPrice(p[3]);
		bean.setGold(p[4]);
		bean.setPrice_amount_micros(p[5]);
		bean.setPrice_currency_code(p[6]);
		return bean;
	}
}
