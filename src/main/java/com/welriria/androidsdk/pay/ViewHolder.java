/*
 * Holds one payment row's image and its three text views, which PayAdapter.getView fills in.
 */
package com.welriria.androidsdk.pay;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {

    ImageView pay_listview_item_img;
    TextView pay_listview_item_title_textview, pay_listview_item_money_type, pay_listview_item_total_textview;

}
