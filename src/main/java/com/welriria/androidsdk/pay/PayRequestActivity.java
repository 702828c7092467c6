/*
 * Starts a purchase right away for one product named in a JSON payRequest extra, without showing a
 * product list. onCreate reads the productid field as sku and then calls initIapData. preparePay
 * hides the waiting layout, and initData calls pay for each skus entry equal to that sku.
 */
package com.welriria.androidsdk.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.welriria.androidsdk.util.ResourceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRequestActivity extends PaymentBaseActivity {

  // view
  private LinearLayout wait_layout;

  private String payRequest;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "pay_request"));
    this.TAG = "PayActivity";
    mContext = this;
    selectFlag = -1;
    this.userid = getIntent().getStringExtra("userid");
    this.roleid = getIntent().getStringExtra("roleid");
    this.serverid = getIntent().getStringExtra("serverid");
    this.remark = getIntent().getStringExtra("remark");
    this.payRequest = getIntent().getStringExtra("payRequest");
    try {
      JSONObject jsonObj = new JSONObject(this.payRequest);
      this.sku = jsonObj.getString("productid");// 商品Id
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
    initIapData();

  }

  void initView() {
    this.wait_layout = (LinearLayout) findViewById(
        ResourceUtil.getResourcesIdByName(PayRequestActivity.this, "id", "wait_layout"));
  }

  void initData() {
    for (int i = 0; i < this.skus.size(); i++) {
      // If the sku appears twice in skus, pay is called twice; if it is absent, pay is never
      // called.
      if (this.sku.equals(skus.get(i)) || this.sku == this.skus.get(i)) {
        pay();
      }
    }
  }

  void preparePay() {
    this.wait_layout.setVisibility(View.GONE);
    initData();
  }
}
