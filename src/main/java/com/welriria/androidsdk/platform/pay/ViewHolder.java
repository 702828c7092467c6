/*
 * Caches a product row's views so the adapter skips repeated lookups.
 */
package com.welriria.androidsdk.platform.pay;

import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder {
	TextView product_title_textview, product_price_textview,
			product_buy_textview;
	LinearLayout product_pay_layout;
}
