/*
 * Builds the rows of the payment list, showing each product's title, currency code and amount. The
 * adapter keeps the list reference it is given, so changes the activity makes to that list appear
 * after notifyDataSetChanged. The row whose position equals PaymentBaseActivity.selectFlag gets
 * the select drawable; while selectFlag is -1, no row does.
 */
package com.welriria.androidsdk.pay;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.androidsdk.util.ResourceUtil;

import java.util.ArrayList;

public class PayAdapter extends BaseAdapter {

  private ArrayList<ProductBean> list = new ArrayList<ProductBean>();
  private Context context = null;
  private Handler handler;

  public PayAdapter(final Context context, Handler handler, ArrayList<ProductBean> list) {
    this.context = context;
    this.handler = handler;
    this.list = list;
  }

  @Override public int getCount() {
    return this.list.size();
  }

  @Override public Object getItem(int position) {
    return this.list.get(position);
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View view, ViewGroup parent) {
    ViewHolder holder = new ViewHolder();
    // Every call inflates a new row and ignores the view passed in, so no row can keep a select
    // image from another position. That is why only the selected case sets an image.
    view = LayoutInflater.from(this.context)
        .inflate(ResourceUtil.getResourcesIdByName(context, "layout", "pay_listview_item"), null);

    holder.pay_listview_item_title_textview =
        (TextView) view.findViewById(ResourceUtil.getResourcesIdByName(context, "id", "pay_listview_item_title_textview"));
    holder.pay_listview_item_money_type =
        (TextView) view.findViewById(ResourceUtil.getResourcesIdByName(context, "id", "pay_listview_item_money_type"));
    holder.pay_listview_item_total_textview =
        (TextView) view.findViewById(ResourceUtil.getResourcesIdByName(context, "id", "pay_listview_item_total_textview"));
    holder.pay_listview_item_img = (ImageView) view.findViewById(ResourceUtil.getResourcesIdByName(context, "id", "pay_listview_item_img"));
    view.setTag(holder);

    holder.pay_listview_item_title_textview.setText(list.get(position).getTile());
    holder.pay_listview_item_money_type.setText(list.get(position).getPrice_currency_code());
    holder.pay_listview_item_total_textview.setText(list.get(position).getPrice_amount_micros());
    // Only the matching row is changed; every other row keeps the image defined in its layout.
    if (position == PaymentBaseActivity.selectFlag) {
      holder.pay_listview_item_img.setImageResource(
          ResourceUtil.getResourcesIdByName(context, "drawable", "kaixin_circle_select"));
    }
    return view;
  }
}
