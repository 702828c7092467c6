/*
 * Asks sdk.getorderid.php for an order id on a background thread, then the handler opens the
 * direct top-up page in UrlShowActivity and reports the outcome to the direct-pay observer.
 * payView stores userid, serverid and extradata in fields before the request, and the handler
 * reads them when the reply arrives. A second payView before the first reply therefore changes
 * what the first reply uses.
 */
package com.welriria.androidsdk.direct.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.welriria.androidsdk.ui.UrlShowActivity;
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

/**
 * 第三方直充：向服务器取订单号后在UrlShowActivity打开直充页面
 */
public class DirectPayUtils {

	private Context mContext;
	private String mPlatform;
	private String mGameid;
	private String userid, serverid, extradata;

	/**
	 * Built with no looper argument, so it binds to the looper of the thread that constructs
	 * DirectPayUtils. what 0 carries the order id, 1 is a request exception and 2 is a reply other
	 * than ok.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String orderId = (String) msg.obj;
				Intent intent = new Intent(mContext, UrlShowActivity.class);
				// For a reply "ok:12345" the page gets orderid=12345, and the values go into the
				// query string as they are. The platform here is mPlatform from the constructor,
				// not the payView argument.
				intent.putExtra("url", IapUtils.BASE_URL + "sdk.directpay.php?orderid=" + orderId + "&platform=" + mPlatform
						+ "&userid=" + userid + "&gameid=" + mGameid + "&serverid=" + serverid);
				mContext.startActivity(intent);
				// Success is reported as orderId:extradata as soon as the page is opened, not when
				// the payment completes.
				ViewUtil.notifyDirectbillingResult(orderId + ":" + extradata);
				break;
			case 1:
				Toast.makeText(mContext, ResourceUtil.getResourcesIdByName(mContext, "string", "network_not_good"),
						Toast.LENGTH_LONG).show();
				ViewUtil.notifyDirectbillingResult("fail:" + extradata);
				break;
			case 2:
				Toast.makeText(mContext, ResourceUtil.getResourcesIdByName(mContext, "string", "getorderid_fail"),
						Toast.LENGTH_LONG).show();
				ViewUtil.notifyDirectbillingResult("fail:" + extradata);
				break;
			}
		}
	};

	public DirectPayUtils(Context context, String platform, String gameid) {
		mContext = context;
		mPlatform = platform;
		mGameid = gameid;
	}

	public void payView(String userid, String roleid, String serverid, String remark, String platform, String extradata) {
		this.userid = userid;
		this.serverid = serverid;
		this.extradata = extradata;
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String timestamp = ConstantUtil.getTimestamp();
		params.add(new BasicNameValuePair("timestamp", timestamp));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("roleid", roleid));
		params.add(new BasicNameValuePair("gameid", mGameid));
		params.add(new BasicNameValuePair("serverid", serverid));
		params.add(new BasicNameValuePair("remark", remark));
		params.add(new BasicNameValuePair("platform", platform));
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(mContext)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(mContext)));
		// The sign hashes the same values in the same order as the fields above, followed by the
		// app key, so reordering either side breaks the match.
		params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + userid + roleid + mGameid + serverid + remark
				+ platform + ViewUtil.mAppKey)));
		new Thread() {
			@Override
			public void run() {
				try {
					String result = HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.getorderid.php", params, 1);
					// Expects "ok:<orderid>". Any other first segment, such as an error code, goes
					// to what 2.
					String[] str = result.split(":");
					if ("ok".equals(str[0])) {
						handler.sendMessage(handler.obtainMessage(0, str[1]));
					} else {
						handler.sendEmptyMessage(2);
					}
				} catch (IOException e) {
					// Non-200 statuses also land here, because HttpTool throws IOException for
					// them.
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}
}
