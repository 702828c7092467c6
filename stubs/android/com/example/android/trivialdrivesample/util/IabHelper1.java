package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welriria.androidsdk.util.IAPExceptionUtils;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Own small replacement for the billing sample's helper (outside code): binds Google Play's billing
 * service and runs the calls the app makes, one asynchronous operation at a time. Listeners are
 * called on the main thread.
 */
public class IabHelper1 {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static final String TAG = "IabHelper1";
	private static final int API_VERSION = 3;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int REMOTE_EXCEPTION = -1001;
	private static final int BAD_RESPONSE = -1002;
	private static final int SEND_INTENT_FAILED = -1004;
	private static final int USER_CANCELLED = -1005;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private boolean setupDone;
	private String asyncOperation;
	private IInAppBillingService service;
	private ServiceConnection connection;
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper1(Context context, String publicKey) {
		this.context = context;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					if (service == null) {
						result = new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable");
					} else {
						int response = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
						setupDone = response == 0;
						result = new IabResult(response, setupDone ? "Setup successful" : "Billing not supported");
					}
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_EXCEPTION, "RemoteException during setup");
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	public IInAppBillingService getService() {
		return service;
	}

	public boolean getIsSetup() {
		return setupDone;
	}

	public void dispose() {
		setupDone = false;
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
		service = null;
		purchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IAPExceptionUtils {
		startAsync("queryInventory");
		new Thread() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result = new IabResult(0, "Inventory refresh successful");
				try {
					Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), "inapp", null);
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					for (int i = 0; data != null && i < data.size(); i++) {
						inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
					}
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_EXCEPTION, "RemoteException while refreshing inventory");
				} catch (JSONException e) {
					result = new IabResult(BAD_RESPONSE, "Bad purchase data in inventory");
				}
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					public void run() {
						endAsync();
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}.start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) throws IAPExceptionUtils {
		startAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, "inapp", extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != 0) {
				endAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			this.requestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			endAsync();
			listener.onIabPurchaseFinished(new IabResult(REMOTE_EXCEPTION, "Remote exception while starting purchase"), null);
		} catch (IntentSender.SendIntentException e) {
			endAsync();
			listener.onIabPurchaseFinished(new IabResult(SEND_INTENT_FAILED, "Failed to send intent"), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		endAsync();
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Null data in purchase result"), null);
			return true;
		}
		int response = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode != Activity.RESULT_OK || response != 0) {
			listener.onIabPurchaseFinished(new IabResult(response != 0 ? response : USER_CANCELLED, "Purchase not completed"), null);
		} else if (purchaseData == null || signature == null) {
			listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Purchase data or signature missing"), null);
		} else {
			try {
				listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(purchaseData, signature));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Failed to parse purchase data"), null);
			}
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IAPExceptionUtils {
		startAsync("consume");
		new Thread() {
			@Override
			public void run() {
				IabResult result;
				try {
					int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == 0 ? "Successful consume of sku " + purchase.getSku()
							: "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming");
				}
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					public void run() {
						endAsync();
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}.start();
	}

	private synchronized void startAsync(String operation) throws IAPExceptionUtils {
		if (!setupDone) {
			throw new IAPExceptionUtils("IAB helper is not set up. Can't perform operation: " + operation);
		}
		if (asyncOperation != null) {
			throw new IAPExceptionUtils("Can't start async operation (" + operation + ") because another async operation ("
					+ asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
		if (debugLogging) {
			Log.d(TAG, "Starting async operation: " + operation);
		}
	}

	private synchronized void endAsync() {
		asyncOperation = null;
	}
}
