/*
 * Runs a purchase screen paid from a platform balance: it lists products, shows the user's balance
 * and exchanges balance for a chosen product. Each network call runs on a plain background thread
 * and reports back to the handler by message code, which updates views, shows toasts and starts
 * the next step. A confirmed row tap posts code 0 with the price, which fetches the balance with
 * flag 1. Code 7 then compares balance against price and either resubmits a stored failed order or
 * requests a new order id and submits payment. The fields balance, selectMoney and orderId, and
 * the static sku, carry data between these steps.
 */
package com.welriria.androidsdk.platform.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welriria.androidsdk.util.ConstantUtil;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.MD5;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PlatformPayActivity extends Activity {
	private ListView platform_pay_listview;
	private PlatformPayAdapter platformPayAdapter;
	/**
	 * Filled in onCreate before initData builds the adapter from it.
	 */
	private ArrayList<PlatformProductBean> proArrayList = null;
	private TextView platform_pay_balance, platform_pay_recharge;
	private ImageView platform_refresh;
	/**
	 * balance and orderId are written by worker threads before they post to the handler, which
	 * reads them on the main thread; selectMoney holds the chosen product's price_amount_micros
	 * string.
	 */
	private String balance = "", userid, roleid, serverid, remark, orderId, dataSignature,
			purchaseData, selectMoney = "";
	/**
	 * Static, and set by the adapter's confirm button before it posts code 0, so it names the
	 * product that the later order request buys.
	 */
	public static String sku = "";
	int mTank;
	/**
	 * Record of a payment submission that failed with IOException, with its fields joined by '*';
	 * it is loaded from shared preferences in onCreate and is empty when there is none.
	 */
	private String platform_fail_order;
	/**
	 * Message codes: 0 product chosen, 1 network error, 2 order id refused, 3 and 4 payment
	 * results, 5 recovery result, 6 balance refused, 7 balance fetched.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Keeps the price for the comparison in code 7; flag 1 makes the balance reply
				// continue the purchase instead of only refreshing the label.
				selectMoney = (String) msg.obj;
				getBalance(1);
				break;
			case 1:
				Toast.makeText(
						ViewUtil.mContext,ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "network_not_good"),
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(
						ViewUtil.mContext,ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "getorderid_fail"),
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				String productId = (String) msg.obj;
				// 通知游戏方支付结果
				ViewUtil.notifyPlatformbillingResult(orderId + ":"
						+ ViewUtil.pay_extradata);
				// Flag 0 refreshes the label so the new balance shows after payment.
				getBalance(0);
				Toast.makeText(
						ViewUtil.mContext,PlatformPayActivity.this.getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "pay_ok")),
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				String payResult = (String) msg.obj;
				// Server replies are 'status:value' strings, and only the part before the first
				// colon is checked, so 'ok:...' passes and 'fail:...' shows submit_fail.
				if (payResult.split(":")[0].equals("ok")) {
					Log.i("info", "4  orderId:   "+orderId);
					//通知游戏方支付结果
					ViewUtil.notifyPlatformbillingResult(orderId+":"+ViewUtil.pay_extradata);
					getBalance(0);
					Toast.makeText(
							ViewUtil.mContext,PlatformPayActivity.this.getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "pay_ok")),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							ViewUtil.mContext,ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "submit_fail"),
							Toast.LENGTH_LONG).show();
				}
				break;
			case 5:
				//异常恢复，清除数据
				ViewUtil.sp.edit().putString("platform_fail_order", "").commit();
				// The record is cleared before the reply is read, so a failed recovery is not
				// tried again on the next purchase.
				String recoverResult = (String) msg.obj;
				if (recoverResult.split(":")[0].equals("ok")) {
					Toast.makeText(
							ViewUtil.mContext,ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "recover_ok"),
							Toast.LENGTH_SHORT).show();
					// After a successful recovery the screen closes without buying the current
					// selection, so the user must choose again.
					PlatformPayActivity.this.finish();
				} else {
					Toast.makeText(
							ViewUtil.mContext,ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "submit_fail"),
							Toast.LENGTH_LONG).show();
				}
				break;
			case 6:
				Toast.makeText(
						ViewUtil.mContext,ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "get_balance_fail"),
						Toast.LENGTH_LONG).show();
				break;
			case 7:
				// flag is the value getBalance was called with: 0 only refreshes the balance
				// label, 1 continues a purchase.
				int flag = (Integer) msg.obj;
				if (flag==0) {
					platform_pay_balance.setText(balance);
				}else if( flag==1){
					// Both strings are parsed as floats, so a balance of "50" against a price of
					// "60" shows pointis_insufficient and stops; a non-numeric value throws
					// NumberFormatException here on the main thread.
					if (Float.valueOf(balance) < Float.valueOf(selectMoney)) {
						Toast.makeText(
								ViewUtil.mContext,ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "pointis_insufficient"),
								Toast.LENGTH_SHORT).show();
					}else {
						//判断异常支付恢复
						if(!"".equals(platform_fail_order)&&platform_fail_order!=null){
							// Fields follow the order written in getOrderId: 0 userid, 1 roleid, 2
							// gameid, 3 serverid, 4 orderid, 5 productid, 6 description, 7 price,
							// 8 amount, 9 currency, 10 gold, 11 save timestamp, 12 orderid again,
							// which is sent as callback.
							String[] strs = platform_fail_order.split("\\*");
							Log.i("info", "platform_fail_order = "+platform_fail_order);
							Toast.makeText(
									ViewUtil.mContext,ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "recover_order"),
									Toast.LENGTH_SHORT).show();
							List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("timestamp", ConstantUtil.getTimestamp()));
							params.add(new BasicNameValuePair("userid", strs[0]));
							params.add(new BasicNameValuePair("roleid", strs[1]));
							params.add(new BasicNameValuePair("gameid", strs[2]));
							params.add(new BasicNameValuePair("serverid", strs[3]));
							params.add(new BasicNameValuePair("platform", IapUtils.PLATFORM));
							if("".equals(orderId)||orderId == null){
								orderId = "-1";
							}
							params.add(new BasicNameValuePair("orderid", strs[4]));
							params.add(new BasicNameValuePair("productid", strs[5]));
							params.add(new BasicNameValuePair("description", strs[6]));
							params.add(new BasicNameValuePair("price", strs[7]));
							params.add(new BasicNameValuePair("amount", strs[8]));
							params.add(new BasicNameValuePair("currency", strs[9]));
							params.add(new BasicNameValuePair("gold", strs[10]));
							params.add(new BasicNameValuePair("callback", strs[12]));
							params.add(new BasicNameValuePair("paytime", ConstantUtil.getTimestamp()));
							params.add(new BasicNameValuePair("sdktitle",
									ConstantUtil
											.getSdktitle(ViewUtil.mContext)));
							params.add(new BasicNameValuePair("sdkversion",
									ConstantUtil
											.getSdkversion(ViewUtil.mContext)));
							// The signature is the MD5 of the timestamp, ids, platform, order and
							// product fields in this fixed order, followed by the key, so the
							// concatenation must stay in step with the values sent above.
							params.add(new BasicNameValuePair("sign", (MD5.encryption(ConstantUtil.getTimestamp()
									+ strs[0]+strs[1]+strs[2] + strs[3] + IapUtils.PLATFORM + strs[4]
											+ strs[5]+strs[8]+strs[9] + strs[10] + ConstantUtil
												.getTimestamp() + "YOUR_APP_KEY"))));
							// Runs off the main thread and posts code 5 with the reply, or code 1
							// on IOException.
							new Thread() {
								@Override
								public void run() {
									try {
										String resultInfo = HttpTool
												.getRequestInfo(IapUtils.BASE_URL+ "sdk.payok.php",
														params, 2);
										Message msg = handler.obtainMessage();
										msg.what = 5;
										msg.obj = resultInfo;
										handler.sendMessage(msg);
									} catch (IOException e) {
										handler.sendEmptyMessage(1);
									}
								}
							}.start();
						}else{
							// With no stored failure, a new order is requested for the product the
							// adapter put in sku; the activity finishes at once while the worker
							// thread still posts its results to the handler.
							getOrderId(sku);
							PlatformPayActivity.this.finish();
						}
					}
				}
				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourcesIdByName(this,"layout","platform_pay"));
		userid = getIntent().getStringExtra("userid");
		roleid = getIntent().getStringExtra("roleid");
		serverid = getIntent().getStringExtra("serverid");
		remark = getIntent().getStringExtra("remark");
		// Creates the shared preferences when ViewUtil has none yet, because the failed-order
		// record below is read from them.
		if(ViewUtil.sp==null){
			ViewUtil.sp = PreferenceManager
					.getDefaultSharedPreferences(this);
		}
		platform_fail_order = ViewUtil.sp.getString("platform_fail_order", "");
		Log.i("info", "platform_fail_order:    "+platform_fail_order);
		// The product list must be loaded before initData builds the adapter from it.
		proArrayList = getProductBeanList();
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the balance label is refreshed each time the screen comes back
		// to the foreground.
		getBalance(0);
	}

	// 重写back方法
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back event reports 'fail:' plus the extra data to the game and closes the
		// screen; repeated key events fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// 通知游戏方支付结果
			ViewUtil.notifyPlatformbillingResult("fail"
					+ ":" + ViewUtil.pay_extradata);
			PlatformPayActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 *  查看余额
	 */
	private void getBalance(final int flag) {
		// Sends a signed balance request on a worker thread. A reply 'ok:<amount>' stores amount
		// in balance and posts code 7 carrying flag, 'fail:...' posts code 6, any other reply
		// posts nothing, and IOException posts code 1.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String timestamp = ConstantUtil.getTimestamp();
		params.add(new BasicNameValuePair("timestamp",timestamp));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
		params.add(new BasicNameValuePair("serverid", serverid));
		params.add(new BasicNameValuePair("sdktitle",
				ConstantUtil.getSdktitle(ViewUtil.mContext)));
		params.add(new BasicNameValuePair("sdkversion",
				ConstantUtil.getSdkversion(ViewUtil.mContext)));
		params.add(new BasicNameValuePair("sign", (MD5.encryption(timestamp
				+ userid + ViewUtil.mGameid + serverid + "YOUR_APP_KEY"))));
		new Thread() {
			@Override
			public void run() {
				try {
					String resultInfo = HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.balance.php",
							params, 1);
					Message msg = handler.obtainMessage();
					if (resultInfo.split(":")[0].equals("ok")) {
						// balance is set before the message is sent, so code 7 sees the new value.
						balance = resultInfo.split(":")[1];
						msg.what = 7;
						msg.obj = flag;
						handler.sendMessage(msg);
					} else if (resultInfo.split(":")[0].equals("fail")) {
						handler.sendEmptyMessage(6);
					}
				} catch (IOException e) {
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}
	
	
	/**
	 * Also assigns the field, so the return value and proArrayList are the same list.
	 */
	private ArrayList<PlatformProductBean> getProductBeanList() {
		//获取平台商品列表
		proArrayList = IapUtils.getProductBeanListForPlatform();
		return proArrayList;
	}
	

	/**
	 * Requests an order id, then submits the payment on the same worker thread for each product
	 * whose id equals sku. For 'ok:<id>' it stores orderId, builds the recovery record and the
	 * payok request, and posts code 4 with the reply; if that submission throws IOException, the
	 * record is saved for recovery and code 1 is posted. A 'fail:...' reply posts code 2.
	 */
	private void getOrderId(final String sku) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		final String timestamp = ConstantUtil.getTimestamp();
		params.add(new BasicNameValuePair("timestamp", timestamp));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("roleid", roleid));
		params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
		params.add(new BasicNameValuePair("serverid", serverid));
		params.add(new BasicNameValuePair("remark", remark));
		// 是否使用cp提供的orderid
		if (IapUtils.ISORDERID) {
			// In that case ViewUtil.pay_extradata is what is sent as the order id.
			params.add(new BasicNameValuePair("orderid",
					ViewUtil.pay_extradata));
		}
		params.add(new BasicNameValuePair("platform", IapUtils.PLATFORM));
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil
				.getSdktitle(ViewUtil.mContext)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil
				.getSdkversion(ViewUtil.mContext)));
		params.add(new BasicNameValuePair("sign", (MD5.encryption(timestamp
				+ userid + roleid + ViewUtil.mGameid + serverid + remark + IapUtils.PLATFORM + "YOUR_APP_KEY"))));
		new Thread() {
			@Override
			public void run() {
				try {
					String resultInfo = HttpTool.getRequestInfo(IapUtils.BASE_URL
							+ "sdk.getorderid.php", params, 2);
					Message msg = handler.obtainMessage();
					if (resultInfo.split(":")[0].equals("ok")) {
						orderId = resultInfo.split(":")[1];
						StringBuilder stringBuilder = new StringBuilder();
						for (int i = 0; i < proArrayList.size(); i++) {
							PlatformProductBean platformProductBean = proArrayList
									.get(i);
							if (sku.equals(platformProductBean.getProductId())) {
								// 保存的字段顺序与异常恢复时读取的顺序一致
								stringBuilder.append(userid+"*"+roleid+"*"+ViewUtil.mGameid+"*"+serverid+"*"+orderId+
										"*"+platformProductBean.getProductId()+"*"+platformProductBean.getDescription()+"*"+platformProductBean.getPrice()+
										"*"+platformProductBean.getPrice_amount_micros()+"*"+platformProductBean.getPrice_currency_code()+
										"*"+platformProductBean.getGold());
								// Shadows the outer params; this list is the payment submission
								// sent to sdk.payok.php.
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								params.add(new BasicNameValuePair("timestamp",ConstantUtil.getTimestamp()));
								params.add(new BasicNameValuePair("userid", userid));
								params.add(new BasicNameValuePair("roleid", roleid));
								params.add(new BasicNameValuePair("gameid",ViewUtil.mGameid));
								params.add(new BasicNameValuePair("serverid", serverid));
								params.add(new BasicNameValuePair("platform", IapUtils.PLATFORM));
								params.add(new BasicNameValuePair("orderid", orderId));
								params.add(new BasicNameValuePair("productid",platformProductBean.getProductId()));
								params.add(new BasicNameValuePair("description", platformProductBean.getDescription()));
								params.add(new BasicNameValuePair("price", platformProductBean.getPrice()));
								params.add(new BasicNameValuePair("amount",platformProductBean.getPrice_amount_micros()));
								params.add(new BasicNameValuePair("currency", platformProductBean.getPrice_currency_code()));
								params.add(new BasicNameValuePair("gold", platformProductBean.getGold()));
								// callback carries the order id, the same value recovery reads
								// back from field 12.
								params.add(new BasicNameValuePair("callback",orderId));
								params.add(new BasicNameValuePair("paytime", ConstantUtil.getTimestamp()));
								params.add(new BasicNameValuePair("sdktitle",ConstantUtil.getSdktitle(ViewUtil.mContext)));
								params.add(new BasicNameValuePair("sdkversion",ConstantUtil.getSdkversion(ViewUtil.mContext)));
								params.add(new BasicNameValuePair("sign",(MD5.encryption(ConstantUtil.getTimestamp()
																+ userid + roleid + ViewUtil.mGameid + serverid + IapUtils.PLATFORM
																+ orderId + platformProductBean.getProductId() + platformProductBean.getPrice_amount_micros()
																+ platformProductBean.getPrice_currency_code() + platformProductBean.getGold() + ConstantUtil.getTimestamp() + "YOUR_APP_KEY"))));
								// Appends the save timestamp and order id as fields 11 and 12,
								// completing the record that the recovery path splits on '*'.
								stringBuilder.append("*"+ConstantUtil.getTimestamp()+"*"+orderId);
								try {
									String resultInfoPay = HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.payok.php", params, 2);
									msg.what = 4;
									msg.obj = resultInfoPay;
									handler.sendMessage(msg);
								} catch (IOException e) {
									//异常支付，保存信息
									ViewUtil.sp.edit().putString("platform_fail_order", stringBuilder.toString()).commit();
									handler.sendEmptyMessage(1);
								}
							}
						}
					} else if (resultInfo.split(":")[0].equals("fail")) {
						handler.sendEmptyMessage(2);
					}
				} catch (IOException e) {
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}
	
	private void initView() {
		platform_pay_listview = (ListView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "platform_pay_listview"));
		platform_pay_balance = (TextView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "platform_pay_balance"));
		platform_pay_recharge = (TextView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "platform_pay_recharge"));
		platform_refresh = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "platform_refresh"));
	}

	private void initData() {
		// The adapter gets this handler, so a confirmed purchase posts code 0 here.
		platformPayAdapter = new PlatformPayAdapter(this, handler,proArrayList);
		platform_pay_listview.setAdapter(platformPayAdapter);
	}

	private void initListener() {
		// Purchases start from each row's pay layout in the adapter, so item clicks do nothing
		// here.
		platform_pay_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			}
		});
		platform_pay_recharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the recharge page through ViewUtil with the user and server ids.
				ViewUtil.weburl(userid, "5", "", serverid);
			}
		});
		platform_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Flag 0 refreshes the balance label only.
				getBalance(0);
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void showMessage(String title, String message) {
		// Builds the dialog on ViewUtil.mContext rather than on this activity, with one button
		// whose null listener just dismisses it.
		new AlertDialog.Builder(ViewUtil.mContext)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(PlatformPayActivity.this.getResources().getString(ResourceUtil.getResourcesIdByName(this, "string","sure")), null).show();
	}

}
