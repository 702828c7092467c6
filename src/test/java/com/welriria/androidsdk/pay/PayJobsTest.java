package com.welriria.androidsdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.LocalBillingService;
import com.hw.and.zgjden.EngineHost;
import com.hw.and.zgjden.R;
import com.welriria.androidsdk.platform.pay.PlatformPayActivity;
import com.welriria.androidsdk.ui.PayInterfaceActivity;
import com.welriria.androidsdk.ui.UrlShowActivity;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

	private EngineHost host;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port; the balance of 600 is what the platform-pay test spends.
		host = new EngineHost(0, 600).initialized();
	}

	@After
	public void tearDown() {
		// Stopping the server frees its port and threads before the next test builds a new host.
		host.server.stop();
	}

	/** PayActivity as ViewUtil.pay opens it, once its products have their prices. */
	private PayActivity payScreen() {
		// The last argument, payextra, comes back as the last field of billingResult.
		host.main.pay("10001", "r1", "1", "remark", "payextra");
		final PayActivity pay = host.open(PayActivity.class);
		// The product layout turns visible once prices are in, so the list is read only after
		// that.
		host.await(() -> pay.findViewById(R.id.product_layout).getVisibility() == View.VISIBLE);
		return pay;
	}

	private void buy(PayActivity pay, int row) {
		((ListView) pay.findViewById(R.id.pay_listview)).performItemClick(null, row, row);
		pay.findViewById(R.id.pay_button).performClick();
	}

	/** Plays Google Play's purchase screen: its result goes back to the screen that started it. */
	private Intent completePurchase(final Activity screen) {
		// await idles the looper until the screen has asked to launch the purchase intent.
		host.await(() -> shadowOf(screen).getLastIntentSenderRequest());
		// Sending it starts its intent, which nextStarted then returns as the result data carrying
		// INAPP_PURCHASE_DATA.
		shadowOf(screen).getLastIntentSenderRequest().send();
		Intent data = host.nextStarted();
		((PaymentBaseActivity) screen).onActivityResult(PaymentBaseActivity.RC_REQUEST, Activity.RESULT_OK, data);
		return data;
	}

	@Test
	public void googlePlayListShowsTheProductsAndBuys() {
		PayActivity pay = payScreen();
		ListView list = (ListView) pay.findViewById(R.id.pay_listview);
		List<String> amounts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ProductBean product = (ProductBean) list.getAdapter().getItem(i);
			amounts.add(product.getPrice_amount_micros() + " " + product.getPrice_currency_code());
		}
		// The adapter order is checked as it stands, not sorted by price: 80000 comes after
		// 100000.
		assertEquals("[1000 KRW, 5000 KRW, 10000 KRW, 20000 KRW, 50000 KRW, 100000 KRW, 80000 KRW, 100000 KRW]",
				amounts.toString());
		pay.findViewById(R.id.pay_button).performClick();
		// Pay with no row selected does nothing but toast please_select.
		assertTrue(host.awaitToast(R.string.please_select));

		// Row 2 costs 10000; billing is still unpaid, so the result is fail with payextra.
		buy(pay, 2);
		assertEquals("10000", ((TextView) pay.findViewById(R.id.total_pay_textview)).getText().toString());
		assertEquals("billingResult:fail:payextra", host.awaitSent("billingResult"));

		// Once paid, a fresh screen's row 1 buys zgjden_gold_500 and the result carries a number
		// starting with 5.
		host.billing.setPaid(true);
		PayActivity paid = payScreen();
		buy(paid, 1);
		assertTrue(completePurchase(paid).getStringExtra("INAPP_PURCHASE_DATA").contains("zgjden_gold_500"));
		assertTrue(host.awaitSent("billingResult").matches("billingResult:5\\d+:payextra"));
	}

	@Test
	public void aFailedOrderIsRecoveredOnceOnly() {
		host.billing.setPaid(true);
		PayActivity first = payScreen();
		OrderData order = new OrderData();
		order.setUserid("10001");
		order.setOrderid("499999");
		order.setPlatform("google");
		order.setAmount("1000");
		// A serialized order makes the next buy recover it first, toasting recover_order and
		// recover_ok instead of going to Play.
		first.obj2Serialize(order);
		buy(first, 0);
		assertTrue(host.awaitToast(R.string.recover_ok));
		assertTrue(ShadowToast.showedToast(host.app.getString(R.string.recover_order)));

		// Old toasts are cleared so the check below sees only this screen's; the order was
		// recovered, so this buy goes to Play.
		ShadowToast.reset();
		PayActivity second = payScreen();
		buy(second, 0);
		completePurchase(second);
		assertTrue(host.awaitSent("billingResult").matches("billingResult:5\\d+:payextra"));
		assertFalse(ShadowToast.showedToast(host.app.getString(R.string.recover_order)));
	}

	@Test
	public void payRequestBuysTheNamedProduct() {
		host.billing.setPaid(true);
		// payRequest names the product itself, zgjden_gold_5000, and PayRequestActivity starts its
		// purchase with no list.
		host.main.payRequest("10001", "r1", "1", "remark", "50000", "50000", "zgjden_gold_5000", "Hero", "game",
				"reqextra");
		PayRequestActivity request = host.open(PayRequestActivity.class);
		assertTrue(completePurchase(request).getStringExtra("INAPP_PURCHASE_DATA").contains("zgjden_gold_5000"));
		assertTrue(host.awaitSent("billingResult").matches("billingResult:5\\d+:reqextra"));
	}

	private PayInterfaceActivity payInterface() {
		host.main.payInterface("10001", "r1", "1", "remark", "1000", "1000", "zgjden_gold_100", "Hero", "game", "x");
		return host.open(PayInterfaceActivity.class);
	}

	@Test
	public void payInterfaceOffersTheEnabledChannels() {
		PayInterfaceActivity choose = payInterface();
		// The chooser shows Google and platform pay and the first direct channel, labelled Mol
		// point; the second direct slot stays hidden.
		assertEquals(View.VISIBLE, choose.findViewById(R.id.pay_goole_button).getVisibility());
		assertEquals(View.VISIBLE, choose.findViewById(R.id.pay_platform_button).getVisibility());
		assertEquals("Mol point", ((TextView) choose.findViewById(R.id.pay_direct_01)).getText().toString());
		assertEquals(View.GONE, choose.findViewById(R.id.pay_direct_02).getVisibility());
		choose.findViewById(R.id.pay_goole_button).performClick();
		host.open(PayRequestActivity.class);
		// A new chooser is opened for each channel checked.
		payInterface().findViewById(R.id.pay_platform_button).performClick();
		host.open(PlatformPayActivity.class);

		payInterface().findViewById(R.id.pay_direct_01).performClick();
		// A direct channel sends directBillingResult:order:{...} and opens UrlShowActivity on
		// sdk.directpay.php for that same order.
		String result = host.awaitSent("directBillingResult");
		// The order is the text between the first and second colon.
		String order = result.split(":")[1];
		assertTrue(result.startsWith("directBillingResult:" + order + ":{"));
		Intent page = host.nextStarted();
		assertEquals(UrlShowActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").startsWith(IapUtils.BASE_URL + "sdk.directpay.php?orderid=" + order
				+ "&platform=mol_point_card&userid=10001"));
	}

	@Test
	public void platformPayExchangesPointsWhileTheBalanceLasts() {
		payInterface().findViewById(R.id.pay_platform_button).performClick();
		final PlatformPayActivity platform = host.open(PlatformPayActivity.class);
		final TextView balance = (TextView) platform.findViewById(R.id.platform_pay_balance);
		host.await(() -> "600".equals(balance.getText().toString()));
		ListView list = (ListView) platform.findViewById(R.id.platform_pay_listview);
		// Row 1 is built through the adapter; clicking it opens a confirmation dialog, and its
		// positive button confirms.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.product_pay_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.awaitSent("platformBillingResult").matches("platformBillingResult:5\\d+:\\{.*"));
		// 600 falls to 100, so row 1 costs 500; the second try needs 500 of the 100 left and
		// toasts pointis_insufficient.
		host.await(() -> "100".equals(balance.getText().toString()));

		row.findViewById(R.id.product_pay_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.awaitToast(R.string.pointis_insufficient));
	}

	@Test
	public void addroleAndIospayReportTheServersAnswer() {
		host.main.addrole("10001", "r1", "Hero", "1", "role");
		// addroleResult carries ok and then the tag; iospayResult echoes the ios-42 argument.
		assertEquals("addroleResult:ok:role", host.awaitSent("addroleResult"));
		host.main.iospay("10001", "r1", "USD", "0.99", "gem1", "Gems", "0.99", "10", "ios-42", "ios", "1", "ipay");
		assertEquals("iospayResult:ios-42:ipay", host.awaitSent("iospayResult"));
		// With the server stopped the same addrole call reports fail.
		host.server.stop();
		host.main.addrole("10001", "r1", "Hero", "1", "role");
		assertEquals("addroleResult:fail:role", host.awaitSent("addroleResult"));
	}

	@Test
	public void weburlShowsTheGivenOrTheBuiltPage() {
		// A given url is loaded as it is; an empty one makes the page sdk.weburl.php with urltype,
		// userid, gameid and serverid taken from the arguments.
		host.main.weburl("10001", "5", "http://localhost/help", "1");
		UrlShowActivity given = host.open(UrlShowActivity.class);
		assertEquals("http://localhost/help", shadowOf((WebView) given.findViewById(R.id.url_webview)).getLastLoadedUrl());
		host.main.weburl("10001", "5", "", "1");
		UrlShowActivity built = host.open(UrlShowActivity.class);
		assertEquals(IapUtils.BASE_URL + "sdk.weburl.php?urltype=5&userid=10001&gameid=1&serverid=1",
				shadowOf((WebView) built.findViewById(R.id.url_webview)).getLastLoadedUrl());
	}

	@Test
	public void storePricesAreConvertedFromMicros() {
		LocalBillingService priced = new LocalBillingService(host.app) {
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>(Collections.singletonList(
						"{\"productId\":\"zgjden_gold_100\",\"price_amount_micros\":\"1250000\",\"price_currency_code\":\"USD\"}")));
				return bundle;
			}
		};
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), priced);
		PayActivity pay = payScreen();
		ProductBean first = (ProductBean) ((ListView) pay.findViewById(R.id.pay_listview)).getAdapter().getItem(0);
		// 1250000 micros is 1.25 USD, and the screen shows 1.3.
		assertEquals("1.3 USD", first.getPrice_amount_micros() + " " + first.getPrice_currency_code());
		// subZeroAndDot drops trailing zeros and then a trailing dot: 12.50 gives 12.5, 100.0
		// gives 100, 100 stays.
		assertEquals("100", pay.subZeroAndDot("100"));
		assertEquals("12.5", pay.subZeroAndDot("12.50"));
		assertEquals("100", pay.subZeroAndDot("100.0"));
	}

	@Test(expected = IOException.class)
	public void httpToolRefusesAReplyOtherThan200() throws Exception {
		HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.nosuchpage.php", new ArrayList<>(), 2);
	}
}
