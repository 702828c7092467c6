/*
 * Runs an in-app purchase through the Google Play billing helper `IabHelper1` and reports each
 * purchase to a backend. `initIapData` sets up the helper, consumes owned items and loads prices
 * on a worker thread. `pay` then either resends a saved unreported order or asks the backend for
 * an order id and launches the purchase flow. Worker threads post numbered messages to `handler`,
 * which does all UI work and moves the flow forward. A report that fails is Java-serialized into
 * shared preferences for a later `pay` call to resend. `initIapData` must run before `pay` or
 * `getPrice`, because it creates `mHelper`, `mOrderData` and `proArrayList`.
 */
package com.welriria.androidsdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.IabHelper1;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.welriria.androidsdk.util.ConstantUtil;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IAPExceptionUtils;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.MD5;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Subclasses supply the screen (`initView`), their own data (`initData`) and the step run once
 * prices are loaded (`preparePay`). They start a purchase by setting `sku` and calling `pay`.
 */
public abstract  class PaymentBaseActivity extends Activity {
    protected String  TAG = "PaymentFatherActivity";
    protected Context mContext;

    /**
     * Set to true only by the setup callback in `initIapData`. Message 3 refuses to launch a
     * purchase while this is false.
     */
    protected boolean iap_is_ok = false;
    /**
     * Request code passed to `launchPurchaseFlow`. It comes back through `onActivityResult`, where
     * `mHelper.handleActivityResult` matches it.
     */
    protected static final int RC_REQUEST = 10001;

    protected IabHelper1 mHelper;
    protected static final String PLATFORM = "google";

    protected String userid;//哥们账号

    protected String serverid;//哥们服务的id

    protected String sku;//对应游戏后台的那个ID或者什么货币一般的游戏都需要
    protected String remark;//哥们的备注信息

    /**
     * Raw purchase JSON taken from the result intent in `onActivityResult`. It is sent with
     * `dataSignature` in the report's "callback" field.
     */
    protected String purchaseData;

    protected String dataSignature;

    /**
     * Written by the `getOrderId` worker thread from an "ok:<id>" reply. The purchase callback
     * replaces null or empty with "-1" before reporting.
     */
    protected String orderId;//哥们生成的orderID

    protected String roleid;//哥们角色的id 能
    protected static int selectFlag;

    protected ArrayList<String> skus;

    protected IInAppBillingService billingservice;

    /**
     * Built up in two steps: message 3 fills in the user and product fields, and the purchase
     * callback adds the callback, timestamp and SDK fields. It is what `obj2Serialize` saves when
     * a report fails.
     */
    protected OrderData mOrderData;

    /**
     * Product catalogue from `IapUtils.getProductBeanList()`. Message 3, the listeners and
     * `getPrice` all look up products here by product id.
     */
    protected ArrayList<ProductBean> proArrayList = null;

    abstract void initView();

    abstract void initData();

    /**
     * Called from message 0, which `getPrice` posts once store prices have been written into
     * `proArrayList`.
     */
    abstract void preparePay();


    /**
     * Built with the no-argument constructor, so it runs on the thread that creates the activity.
     * The codes are: 0 prices loaded, 1 network `IOException`, 2 order-id request failed, 3 order
     * id ready (sku in `obj`), 4 purchase report reply, 5 recovery report reply, 6 billing helper
     * exception.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    preparePay();
                    break;
                case 1:
                    Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "network_not_good"), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "getorderid_fail"), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    // This local `sku` from the message hides the field of the same name for the
                    // rest of case 3.
                    String sku = (String) msg.obj;

                    ProductBean productBean;
                    // Copies the matching product into `mOrderData`. The loop has no break, so a
                    // duplicate id later in the list overwrites an earlier one. If no id matches,
                    // `mOrderData` keeps whatever it held before.
                    for (int i = 0; i < proArrayList.size(); i++) {
                        productBean = proArrayList.get(i);
                        if (sku.equals(productBean.getProductId())) {
                            mOrderData.setUserid(userid);
                            mOrderData.setRoleid(roleid);
                            mOrderData.setGameid(ViewUtil.mGameid);
                            mOrderData.setServerid(serverid);
                            mOrderData.setOrderid(orderId);
                            mOrderData.setProductid(sku);
                            mOrderData.setDescription(productBean.getDescription());
                            mOrderData.setPrice(productBean.getPrice());
                            mOrderData.setAmount(productBean.getPrice_amount_micros());
                            mOrderData.setCurrency(productBean.getPrice_currency_code());
                            mOrderData.setGold(productBean.getGold());
                        }
                    }


                    if (iap_is_ok == true) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();

                        }

                        if (mHelper != null && mContext != null&&mPurchaseFinishedListener!=null) {
                            try{
                                // Starts the billing UI on this activity. The order id goes in as
                                // the extra argument, and the outcome arrives via
                                // `onActivityResult` in `mPurchaseFinishedListener`.
                                mHelper.launchPurchaseFlow((Activity) mContext, sku, RC_REQUEST,
                                        mPurchaseFinishedListener, orderId);

                            }catch (IAPExceptionUtils e){
                                e.printStackTrace();
                                handleException(e);
                            }
                        }
                    } else {
                        showMessage(getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "prompt")), getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "init_fail")));
                    }
                    break;
                case 4:
                    String result = (String) msg.obj;
                    // Replies have the form "status:payload". Only the text before the first colon
                    // is tested, so "ok:123" gives `str[0]` = "ok".
                    String[] str = result.split(":");

                    if (str[0].equals("ok")) {

                        Log.i(TAG, "4  orderId:   " + orderId);
                        // Tells the game that the payment succeeded, as "orderId:extradata". The
                        // failure paths send "fail:extradata" instead.
                        ViewUtil.notifybillingResult(orderId + ":" + ViewUtil.pay_extradata);
                        // The activity finishes before the dialog is shown. `showMessage` builds
                        // the dialog on `ViewUtil.mContext`, not on this activity.
                        finish();
                        showMessage(getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "prompt")), getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "pay_ok")));
                    } else {
                        Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "submit_fail"), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 5:
                    // The saved order is cleared before the reply is checked, so a "fail" reply
                    // here leaves nothing stored for another retry.
                    ViewUtil.sp.edit().putString("orderData", "").commit();
                    String result1 = (String) msg.obj;
                    String[] str1 = result1.split(":");
                    if (str1[0].equals("ok")) {
                        Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "recover_ok"), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "submit_fail"), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 6:
                    Bundle b = msg.getData();
                    String exceptionMsg = b.getString("exceptionMsg", "");
                    Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "try_later"), Toast.LENGTH_LONG).show();

                    break;
                default:
                    break;
            }
        }
    };

    // 购买结束后回调
    protected IabHelper1.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper1.OnIabPurchaseFinishedListener() {

        // Called by the helper after `handleActivityResult`. It reports a good purchase to the
        // backend and then consumes it.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // `mHelper` is null after `onDestroy`, so late callbacks do nothing.
            if (mHelper == null)
                return;
            if (result.isFailure()) {
                ViewUtil.notifybillingResult("fail:" + ViewUtil.pay_extradata);
                finish();
            } else {

                Log.i(TAG, "purchase.getOrderId():   " + purchase.getOrderId());
                // Both raw strings come from `onActivityResult`. Without them no report is sent,
                // but the purchase is still consumed further down.
                if (purchaseData != null && dataSignature != null) {
                    String timestamp = ConstantUtil.getTimestamp();
                    if (result.isSuccess()) {

                        Log.i(TAG, "purchase.toString():    " + purchase);


                        // Only the product whose id equals the purchased sku is reported. With no
                        // match, nothing is posted or saved.
                        for (int j = 0; j < proArrayList.size(); j++) {
                            ProductBean productBean = proArrayList.get(j);
                            if (purchase.getSku().equals(productBean.getProductId())) {
                                // Packs the purchase JSON, its signature and the public key into
                                // one string separated by '!', in that order.
                                mOrderData.setCallback(purchaseData + "!" + dataSignature + "!" + IapUtils.base64EncodedPublicKey);
                                mOrderData.setTimestamp(ConstantUtil.getTimestamp());
                                mOrderData.setPlatform(PLATFORM);
                                mOrderData.setSdktitle(ConstantUtil.getSdktitle(ViewUtil.mContext));
                                mOrderData.setSdkversion(ConstantUtil.getSdkversion(ViewUtil.mContext));

                                ViewUtil.TrackPayment(productBean);

                                final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                params.add(new BasicNameValuePair("timestamp", timestamp));
                                params.add(new BasicNameValuePair("userid", userid));
                                params.add(new BasicNameValuePair("roleid", roleid));
                                params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
                                params.add(new BasicNameValuePair("serverid", serverid));
                                params.add(new BasicNameValuePair("platform", PLATFORM));
                                // An empty order id is sent and signed as "-1", so the "orderid"
                                // field and the sign always agree.
                                if (orderId == null || "".equals(orderId)) {
                                    orderId = "-1";
                                }
                                params.add(new BasicNameValuePair("orderid", orderId));
                                params.add(new BasicNameValuePair("productid", productBean.getProductId()));
                                params.add(new BasicNameValuePair("description", productBean.getDescription()));
                                params.add(new BasicNameValuePair("price", productBean.getPrice()));
                                params.add(new BasicNameValuePair("amount", productBean.getPrice_amount_micros()));
                                params.add(new BasicNameValuePair("currency", productBean.getPrice_currency_code()));
                                params.add(new BasicNameValuePair("gold", productBean.getGold()));
                                params.add(new BasicNameValuePair("callback", purchaseData + "!" + dataSignature + "!" + IapUtils.base64EncodedPublicKey));
                                params.add(new BasicNameValuePair("paytime", timestamp));
                                params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(ViewUtil.mContext)));
                                params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(ViewUtil.mContext)));
                                // Sign is the MD5 of timestamp, userid, roleid, gameid, serverid,
                                // platform, orderid, productid, amount, currency, gold, the
                                // timestamp again, and the key, joined with no separators.
                                // Description, price, callback, paytime and the SDK fields are not
                                // covered.
                                params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + userid + roleid + ViewUtil.mGameid + serverid + PLATFORM + orderId + productBean.getProductId() + productBean.getPrice_amount_micros() + productBean.getPrice_currency_code() + productBean.getGold() + timestamp + "YOUR_SIGN_KEY")));
                                // The HTTP post runs off the main thread, and its result comes
                                // back through message 4 (or 1 on `IOException`).
                                new Thread() {
                                    @Override
                                    public void run() {

                                        try {
                                            String result = HttpTool.getRequestInfo(
                                                    IapUtils.BASE_URL + "sdk.payok.php", params, 1);

                                            String[] str = result.split(":");
                                            // On a "fail" reply or an `IOException`, `mOrderData`
                                            // is saved so that a later `pay` call resends it
                                            // instead of starting a new purchase.
                                            if ("fail".equals(str[0])) {
                                                obj2Serialize(mOrderData);
                                            }

                                            Message message = handler.obtainMessage();
                                            message.what = 4;
                                            message.obj = result;
                                            handler.sendMessage(message);
                                        } catch (IOException e) {
                                            obj2Serialize(mOrderData);
                                            handler.sendEmptyMessage(1);
                                        }
                                    }
                                }.start();


                            }
                        }

                    } else {
                        obj2Serialize(mOrderData);

                    }
                    try {
                        // The purchase is consumed right after the report thread starts, without
                        // waiting for its reply, so the item can be bought again. The consume
                        // callback finishes the activity.
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IAPExceptionUtils e) {
                        e.printStackTrace();
                        handleException(e);
                    }
                }
            }
        }
    };


    // Called when consumption is complete
    protected IabHelper1.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper1.OnConsumeFinishedListener() {
        // Finishes the activity once consumption ends, whatever the result, unless `mHelper` has
        // already been disposed.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.i("info", "mConsumeFinishedListener");
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) return;
            finish();
        }
    };

    //初始化google billing 服务
    protected void  initIapData(){
        if(ViewUtil.sp==null){
            ViewUtil.sp = PreferenceManager.getDefaultSharedPreferences(PaymentBaseActivity.this);

        }
        // `Build.VERSION.SDK` is a string and is parsed to an int. `setFinishOnTouchOutside` only
        // exists from Honeycomb (API 11) on, hence the check.
        Integer sdk_version = Integer.valueOf(Build.VERSION.SDK);
        if (sdk_version >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }

        // These fields are created before `initView` and before setup starts, so the view and
        // every later callback can read them.
        mOrderData = new OrderData();
        String base64EncodedPublicKey = IapUtils.base64EncodedPublicKey;
        mHelper = new IabHelper1(ViewUtil.mContext, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        Log.d(TAG, "Starting setup.");
        proArrayList = IapUtils.getProductBeanList();

        initView();//初始化列表的页面
        mHelper.startSetup(new IabHelper1.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                Log.d(TAG, "Setup finished.");
                // On failure `iap_is_ok` stays false, and the inventory query, price load and
                // `preparePay` never happen.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);

                } else if (mHelper != null) {
                    iap_is_ok = true;
                    try {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IAPExceptionUtils e) {
                        e.printStackTrace();
                        handleException(e);
                    }
                }
            }
        });


    }

    /**
     * Asks the backend for a new order id for `sku`. Sign is the MD5 of timestamp, userid, roleid,
     * gameid, serverid, remark, platform and the key, concatenated in that order.
     */
    protected void getOrderId(final String sku) {

        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        final String timestamp = ConstantUtil.getTimestamp();
        params.add(new BasicNameValuePair("timestamp", timestamp));
        params.add(new BasicNameValuePair("userid", userid));
        params.add(new BasicNameValuePair("roleid", roleid));
        params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
        params.add(new BasicNameValuePair("serverid", serverid));
        params.add(new BasicNameValuePair("remark", remark));
        params.add(new BasicNameValuePair("platform", PLATFORM));
        params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(ViewUtil.mContext)));
        params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(ViewUtil.mContext)));
        params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + userid + roleid + ViewUtil.mGameid + serverid + remark + PLATFORM + "YOUR_SIGN_KEY")));

        new Thread() {
            @Override
            public void run() {

                try {
                    String orderIdResult = HttpTool.getRequestInfo(
                            IapUtils.BASE_URL + "sdk.getorderid.php", params, 1);
                    Log.e(TAG, "orderIdResult = " + orderIdResult);
                    Message message = handler.obtainMessage();

                    // "ok:<id>" stores the id and posts message 3 with the sku, which launches the
                    // purchase. "fail" posts message 2. Any other reply posts nothing.
                    if (orderIdResult.split(":")[0].equals("ok")) {
                        orderId = orderIdResult.split(":")[1];
                        message.what = 3;
                        message.obj = sku;
                        handler.sendMessage(message);
                    } else if (orderIdResult.split(":")[0].equals("fail")) {
                        handler.sendEmptyMessage(2);
                    }

                } catch (IOException e) {
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    //去掉小数点后面的零
    protected String subZeroAndDot(String s) {
        if (s.indexOf(".") > 0) {

            s = s.replaceAll("0+?$", "");//去掉多余的0
            s = s.replaceAll("[.]$", "");//如最后一位是.则去掉

        }
        return s;
    }

    /**
     * Fallback used when the store gives no amount or currency: fixed amounts in KRW for the first
     * eight catalogue entries, chosen by position. It compares with `==`, so it matches the entry
     * whose `getProductId()` returns the same `String` object the caller passed.
     */
    protected void initMicrosAndCode(ProductBean productBean, String productId) {
        if (proArrayList.get(0).getProductId() == productId) {
            proArrayList.get(0).setPrice_amount_micros("1000");
            proArrayList.get(0).setPrice_currency_code("KRW");
        } else if (proArrayList.get(1).getProductId() == productId) {
            proArrayList.get(1).setPrice_amount_micros("5000");
            proArrayList.get(1).setPrice_currency_code("KRW");
        } else if (proArrayList.get(2).getProductId() == productId) {
            proArrayList.get(2).setPrice_amount_micros("10000");
            proArrayList.get(2).setPrice_currency_code("KRW");
        } else if (proArrayList.get(3).getProductId() == productId) {
            proArrayList.get(3).setPrice_amount_micros("20000");
            proArrayList.get(3).setPrice_currency_code("KRW");
        } else if (proArrayList.get(4).getProductId() == productId) {
            proArrayList.get(4).setPrice_amount_micros("50000");
            proArrayList.get(4).setPrice_currency_code("KRW");
        } else if (proArrayList.get(5).getProductId() == productId) {
            proArrayList.get(5).setPrice_amount_micros("100000");
            proArrayList.get(5).setPrice_currency_code("KRW");
        } else if (proArrayList.get(6).getProductId() == productId) {
            proArrayList.get(6).setPrice_amount_micros("80000");
            proArrayList.get(6).setPrice_currency_code("KRW");
        } else if (proArrayList.get(7).getProductId() == productId) {
            proArrayList.get(7).setPrice_amount_micros("100000");
            proArrayList.get(7).setPrice_currency_code("KRW");
        }

    }


    /**
     * Runs on a worker thread because `getSkuDetails` is a blocking call to the billing service.
     * It writes the store's amount and currency into `proArrayList`, then posts message 0.
     */
    protected void getPrice() {
        skus = new ArrayList<String>();

        for (int i = 0; i < proArrayList.size(); i++) {
            skus.add(proArrayList.get(i).getProductId());
        }

        billingservice = mHelper.getService();
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skus);

        try {
            Log.i(TAG, "ViewUtil.mContext.getPackageName()::   " + ViewUtil.mContext.getPackageName());
            // Billing API version 3, querying "inapp" products for every id in the catalogue.
            Bundle skuDetails = billingservice.getSkuDetails(3, ViewUtil.mContext.getPackageName(),
                    "inapp", querySkus);
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            if (responseList != null) {
                Log.i(TAG, "responseList.size():   " + responseList.size());
                for (String thisResponse : responseList) {
                    try {
                        SkuDetails d = new SkuDetails(thisResponse);
                        for (int i = 0; i < proArrayList.size(); i++) {
                            ProductBean productBean = proArrayList.get(i);
                            if (productBean.getProductId().equals(d.getSku())) {
                                if ("".equals(d.getPrice_amount_micros()) || "".equals(d.getPrice_currency_code())) {
                                    initMicrosAndCode(productBean, proArrayList.get(i).getProductId());
                                } else {
                                    // Converts micros to units rounded to one decimal, then drops
                                    // trailing zeros. For example, "1990000" becomes 1.99, times
                                    // 10 is 19.9, rounded to 20, divided by 10 is 2.0, then "2.0",
                                    // then "2".
                                    productBean.setPrice_amount_micros(subZeroAndDot("" + Math.round(Float.valueOf(d.getPrice_amount_micros()) / 1000000.0f * 10.0f) / 10.0f));
                                    productBean.setPrice_currency_code(d.getPrice_currency_code());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Posted only when `DETAILS_LIST` is present. If it is missing, or a
                // `RemoteException` occurs, `preparePay` is never triggered.
                handler.sendEmptyMessage(0);
                Log.i(TAG, "proArrayList.size():  " + proArrayList.size());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    // Listener that's called when we finish querying the items and subscriptions we own
    protected IabHelper1.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper1.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");


            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");


            // Each catalogue id is passed through `erasePurchase`, then `hasPurchase`. Any
            // purchase still present is consumed with a listener that only logs.
            for (int i = 0; i < proArrayList.size(); i++) {
                inventory.erasePurchase(proArrayList.get(i).getProductId());
                if (inventory.hasPurchase(proArrayList.get(i).getProductId())) {
                    Log.i(TAG, "inventory.hasPurchase(sku):    " + proArrayList.get(i).getProductId());
                    try {
                        mHelper.consumeAsync(inventory.getPurchase(proArrayList.get(i).getProductId()), new IabHelper1.OnConsumeFinishedListener() {
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                Log.e(TAG, "Set up and custom the purchase!purchase = " + purchase.toString());
                            }
                        });
                    } catch (IAPExceptionUtils e) {
                        e.printStackTrace();
                        handleException(e);
                    }
                }
            }
            // `getPrice` is started on its own thread because its billing call blocks.
            new Thread() {
                @Override
                public void run() {
                    getPrice();
                }
            }.start();

        }
    };

    /**
     * Used by `pay` when no saved order exists. It checks the `sku` field, which the subclass must
     * set before calling `pay`.
     */
    protected IabHelper1.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper1.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            // An owned copy of `sku` is consumed first and the order id is requested only after
            // consumption ends. Otherwise the order id is requested right away.
            if (inventory.hasPurchase(sku)) {
                try{
                    mHelper.consumeAsync(inventory.getPurchase(sku), new IabHelper1.OnConsumeFinishedListener() {
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        Log.e(TAG, "onConsumeFinished!");
                        getOrderId(sku);
                        }
                    });

                }catch (IAPExceptionUtils e){
                    e.printStackTrace();
                    handleException(e);
                }
            } else {
                getOrderId(sku);
            }
        }
    };

    /**
     * Purchase entry point. A saved order from a failed report is resent first, and its reply
     * arrives as message 5. With nothing saved, the inventory query leads on to `getOrderId`.
     */
    protected void pay() {
        OrderData orderInfo = serialize2Obj();
        if (orderInfo != null) {
            final String timeStamp = ConstantUtil.getTimestamp();
            Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "recover_order"), Toast.LENGTH_SHORT).show();
            final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("timestamp", timeStamp));
            params.add(new BasicNameValuePair("userid", orderInfo.getUserid()));
            params.add(new BasicNameValuePair("roleid", orderInfo.getRoleid()));
            params.add(new BasicNameValuePair("gameid", orderInfo.getGameid()));
            params.add(new BasicNameValuePair("serverid", orderInfo.getServerid()));
            params.add(new BasicNameValuePair("platform", orderInfo.getPlatform()));
            if (orderId == null || "".equals(orderId)) {
                orderId = "-1";
            }
            params.add(new BasicNameValuePair("orderid", orderInfo.getOrderid()));
            params.add(new BasicNameValuePair("productid", orderInfo.getProductid()));
            params.add(new BasicNameValuePair("description", orderInfo.getDescription()));
            params.add(new BasicNameValuePair("price", orderInfo.getPrice()));
            params.add(new BasicNameValuePair("amount", orderInfo.getAmount()));
            params.add(new BasicNameValuePair("currency", orderInfo.getCurrency()));
            params.add(new BasicNameValuePair("gold", orderInfo.getGold()));
            params.add(new BasicNameValuePair("callback", orderInfo.getCallback()));
            params.add(new BasicNameValuePair("paytime", timeStamp));
            params.add(new BasicNameValuePair("sdktitle", orderInfo.getSdktitle()));
            params.add(new BasicNameValuePair("sdkversion", orderInfo.getSdkversion()));
            // Same field order as the sign in the purchase callback, but it uses the stored
            // order's values with a fresh timestamp.
            params.add(new BasicNameValuePair("sign", MD5.encryption(timeStamp + orderInfo.getUserid() + orderInfo.getRoleid() + orderInfo.getGameid() + orderInfo.getServerid() + orderInfo.getPlatform() + orderInfo.getOrderid() + orderInfo.getProductid() + orderInfo.getAmount() + orderInfo.getCurrency() + orderInfo.getGold() + timeStamp + "YOUR_SIGN_KEY")));
            new Thread() {

                @Override
                public void run() {
                    try {
                        final String info = HttpTool.getRequestInfo(
                                IapUtils.BASE_URL + "sdk.payok.php", params, 1);

                        Message message = handler.obtainMessage();
                        message.what = 5;
                        message.obj = info;
                        handler.sendMessage(message);
                    } catch (IOException e) {
                        handler.sendEmptyMessage(1);
                    }
                }
            }.start();
        } else {
            try {
                mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
            } catch (IAPExceptionUtils e) {
                e.printStackTrace();
                handleException(e);
            }
        }


    }

    @Override
    protected void onDestroy() {
        // Disposes the helper and nulls `mHelper`. The billing listeners check for null and stop,
        // so callbacks after destruction do nothing.
        super.onDestroy();

        if (mHelper != null && mHelper.getIsSetup()) {

            mHelper.dispose();
            mHelper = null;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first key-down, not auto-repeats, reports "fail:extradata" to the game
                // and closes the screen.
                if (event.getRepeatCount() == 0) {
                    ViewUtil.notifybillingResult("fail:" + ViewUtil.pay_extradata);
                    finish();
                    return true;
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Logs the message and shows it in an alert on this activity. Used for setup and inventory
     * failures.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * 显示通知的dialog
     *
     * @param title
     * @param body
     */

    private void showMessage(String title, String body) {
        new AlertDialog.Builder(ViewUtil.mContext).setTitle(title).setMessage(body)
                .setPositiveButton(getResources().getString(ResourceUtil.getResourcesIdByName(this, "string", "sure")), null).show();
    }


    /**
     * Passes the helper exception's message to `handler` as message 6 in a Bundle under
     * "exceptionMsg", so it can be called from any thread.
     */
    protected void handleException(IAPExceptionUtils e) {
        String exceptionMsg = e.getMessage();
        Message msg = handler.obtainMessage();
        msg.what = 6;
        Bundle bundle = new Bundle();
        bundle.putString("exceptionMsg", exceptionMsg);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Shows a new progress dialog on each call. No reference to it is kept.
     */
    protected void showProgress() {
        ProgressDialog progressDialog = new ProgressDialog(PaymentBaseActivity.this);
        progressDialog.setProgressStyle(android.R.style.Widget_DeviceDefault_ProgressBar_Small);
        progressDialog.setMessage("please try again later...");
        progressDialog.show();
    }

    /**
     * The raw signature and purchase data are read before `handleActivityResult`, because that
     * call runs `mPurchaseFinishedListener`, which needs both fields already set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;
        dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        Log.i(TAG, "dataSignature:    " + dataSignature);
        Log.i(TAG, "purchaseData:    " + purchaseData);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Java-serializes the order (`OrderData` must be `Serializable`) and stores it Base64-encoded
     * under "orderData". Only one pending order is kept, and a new save replaces the old one.
     * `commit` writes synchronously.
     */
    protected void obj2Serialize(OrderData orderData) {
        Log.e(TAG,"orderData = " + orderData.toString());
        SharedPreferences.Editor edit = ViewUtil.sp.edit();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(orderData);
            oos.close();
            baos.close();
            String orderInfo = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            edit.putString("orderData", orderInfo);
            edit.commit();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Reverses `obj2Serialize`. It returns null when "orderData" is missing or empty, or when
     * decoding or deserialization throws. The stored value is cleared only by message 5.
     */
    protected OrderData serialize2Obj() {
        OrderData orderInfo = null;
        String orderData = ViewUtil.sp.getString("orderData", "");
        if (orderData != null && orderData != "") {
            byte[] decode = Base64.decode(orderData.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(
                    decode);
            try {
                ObjectInputStream ois = new ObjectInputStream(bais);
                orderInfo = (OrderData) ois.readObject();
                ois.close();
                bais.close();
                Log.i(TAG,"serialize2Obj.orderInfo = " + orderInfo.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return orderInfo;
    }

}
