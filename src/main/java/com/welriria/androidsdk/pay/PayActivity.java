/*
 * Shows a selectable list of products to buy and starts a purchase for the one the user picks.
 * onCreate copies the user, role, server and remark extras into inherited fields. It then prepares
 * a progress dialog that cannot be cancelled and calls initIapData. preparePay swaps the waiting
 * layout for the product layout and calls initData, which binds PayAdapter to proArrayList and
 * sets the row, close and buy listeners. A row click stores its index in the shared selectFlag and
 * its sku, then shows that product's currency and amount. The buy button calls pay only once a sku
 * is set.
 */
package com.welriria.androidsdk.pay;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

public class PayActivity extends PaymentBaseActivity {

  private ProgressDialog dialog = null; // 创建进度条
  private PayAdapter payAdapter = null;
  // view
  private ListView pay_listview;
  private LinearLayout wait_layout, product_layout;
  private Button pay_button;
  private TextView money_type, total_pay_textview;
  private ImageView image_close_pay;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "pay"));
    this.TAG = "PayActivity";
    mContext = this;
    // Resetting the shared selectFlag to -1 matches no row position, so PayAdapter marks no
    // product as selected until a row is clicked.
    selectFlag = -1;
    this.userid = getIntent().getStringExtra("userid");
    this.roleid = getIntent().getStringExtra("roleid");
    this.serverid = getIntent().getStringExtra("serverid");
    this.remark = getIntent().getStringExtra("remark");
    this.dialog = new ProgressDialog(this);
    this.dialog.setCancelable(false);
    this.dialog.setCanceledOnTouchOutside(false);
    initIapData();
  }

  @Override protected void initView() {
    this.wait_layout = (LinearLayout) findViewById(
        ResourceUtil.getResourcesIdByName(PayActivity.this, "id", "wait_layout"));
    this.product_layout = (LinearLayout) findViewById(
        ResourceUtil.getResourcesIdByName(PayActivity.this, "id", "product_layout"));
    this.money_type = (TextView) findViewById(
        ResourceUtil.getResourcesIdByName(PayActivity.this, "id", "money_type"));
    this.total_pay_textview = (TextView) findViewById(
        ResourceUtil.getResourcesIdByName(PayActivity.this, "id", "total_pay_textview"));

    this.pay_button = (Button) findViewById(
        ResourceUtil.getResourcesIdByName(PayActivity.this, "id", "pay_button"));
    this.pay_listview = (ListView) findViewById(
        ResourceUtil.getResourcesIdByName(PayActivity.this, "id", "pay_listview"));
    this.image_close_pay = (ImageView) findViewById(
        ResourceUtil.getResourcesIdByName(PayActivity.this, "id", "image_close_pay"));
  }

  @Override protected void initData() {
    this.payAdapter = new PayAdapter(PayActivity.this, handler, proArrayList);
    this.pay_listview.setAdapter(payAdapter);
    this.pay_listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    this.pay_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 购买列表item监听器

      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectFlag = position;
        // skus and proArrayList are read at the same position, so both must list products in the
        // same order; clicking row 2 takes skus.get(2) and proArrayList.get(2).
        sku = skus.get(position);
        ProductBean product = proArrayList.get(position);
        money_type.setText(product.getPrice_currency_code());
        total_pay_textview.setText(product.getPrice_amount_micros());
        // The redraw lets PayAdapter compare every row with the new selectFlag, so the select
        // image appears on the clicked row only.
        payAdapter.notifyDataSetChanged();
      }
    });
    this.image_close_pay.setOnClickListener(new View.OnClickListener() { // 取消监听器

      @Override public void onClick(View v) {
        finish();
      }
    });
    this.pay_button.setOnClickListener(new View.OnClickListener() { // 购买按钮监听器

      @Override public void onClick(View v) {
        // A null or empty sku means no row was chosen, so the user gets a prompt to select instead
        // of a call to pay.
        if (sku == null || "".equals(sku)) {
          Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "please_select"),
              Toast.LENGTH_LONG).show();
        } else {
          pay();
        }
      }
    });
  }

  void preparePay() {
    this.wait_layout.setVisibility(View.GONE);
    this.product_layout.setVisibility(View.VISIBLE);
    initData();
  }
}
