package com.welriria.androidsdk.platform.pay;

import com.welriria.androidsdk.pay.ProductBean;

/**
 * 平台点数商品：字段与ProductBean相同，price_amount_micros为点数
 */
public class PlatformProductBean extends ProductBean {
}
