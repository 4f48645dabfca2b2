/*
 * Wraps the store's version-3 in-app billing service: startSetup binds it and keeps it in a field
 * that every later call reads, so setup must have connected before a purchase, a query or a
 * consume. A purchase runs from launchPurchaseFlow, which keeps the request code and listener, to
 * handleActivityResult. That method checks the returned data's signature against the public key
 * and hands a Purchase to that listener. queryPurchase and consumeAsync call the service on new
 * threads and post their listeners back through a main-looper Handler, while setup and purchase
 * results are given on the calling thread.
 */
package com.vellafen.wiztom.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (version 3): binds it, buys, lists the owned
 * purchases and consumes them. Each listener is called on the main thread.
 */
public class BillingHelper {
	/**
	 * 0 is the store's success code; the negative codes below are set by this class, each for one
	 * local failure, such as -1001 for an exception from a service call.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int RESULT_REMOTE_EXCEPTION = -1001;
	public static final int RESULT_BAD_RESPONSE = -1002;
	public static final int RESULT_VERIFICATION_FAILED = -1003;
	public static final int RESULT_USER_CANCELLED = -1005;
	public static final int RESULT_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int RESULT_MISSING_TOKEN = -1007;
	public static final int RESULT_SERVICE_UNAVAILABLE = -1009;

	/**
	 * Every service call passes this one item type, so no other kind of item is listed, bought or
	 * consumed here.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context context;
	private final String publicKey;
	/**
	 * Tied to the main looper, so the posts from the worker threads of queryPurchase and
	 * consumeAsync run their listeners on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected; the buy, query and consume
	 * calls use it directly, so they need startSetup to have connected first.
	 */
	private IInAppBillingService service;
	/**
	 * This field and purchaseListener describe the one purchase flow being tracked; a second
	 * launch replaces the first's code and listener.
	 */
	private int requestCode;
	private PurchaseResultListener purchaseListener;

	public BillingHelper(Context context, String publicKey) {
		// The application context is kept, so the binding made in startSetup holds no activity.
		this.context = context.getApplicationContext();
		this.publicKey = publicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	private void log(String text) {
		if (debugLogging)
			Log.d("BillingHelper", text);
	}

	/** Binds the store's service and tells the listener whether in-app billing can be used. */
	public void startSetup(final ResponseListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// 3 is the billing API version asked for; any exception from the call becomes
					// RESULT_REMOTE_EXCEPTION rather than reaching the listener.
					response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = RESULT_REMOTE_EXCEPTION;
				}
				log("setup: " + response);
				listener.onResponse(new BillingResult(response, response == 0 ? "Setup successful" : "Billing unavailable"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		// The bind intent is limited to the store's package; when bindService returns false, no
		// connection follows, so the listener is told at once with RESULT_SERVICE_UNAVAILABLE.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			listener.onResponse(new BillingResult(RESULT_SERVICE_UNAVAILABLE, "Billing service unavailable"));
	}

	/** Gets the store's buy intent for the sku and starts it for result. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseResultListener listener, String payload) throws Exception {
		// An exception here, including one from a service not yet bound, goes to the caller, not
		// to the listener.
		Bundle bundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
		int response = responseCode(bundle);
		// A non-zero code reaches the listener with a null purchase and nothing is launched, so
		// the stored request code and listener keep their earlier values.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
			return;
		}
		// Stored only once the buy intent is good, so handleActivityResult can match the returned
		// result to this flow.
		this.requestCode = requestCode;
		purchaseListener = listener;
		PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
		activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/** Takes the result of the purchase flow; false when the request code is not its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// After the listener has been used it is null, so a second result for the same code is not
		// handled again.
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;
		// The listener is cleared before it is called, so a listener that starts a new purchase
		// keeps the fresh listener it sets.
		PurchaseResultListener listener = purchaseListener;
		purchaseListener = null;
		if (data == null) {
			listener.onPurchaseFinished(new BillingResult(RESULT_BAD_RESPONSE, "Null data in purchase result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as 0, so a RESULT_OK result without one is checked
		// as a success.
		int response = responseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		log("purchase result: " + resultCode + "," + response);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			Purchase purchase = null;
			BillingResult result;
			try {
				// The data is parsed only after its signature verifies; data that is not JSON
				// throws and becomes RESULT_BAD_RESPONSE.
				if (!SignatureVerifier.verifyPurchase(publicKey, purchaseData, signature))
					result = new BillingResult(RESULT_VERIFICATION_FAILED, "Signature verification failed");
				else {
					purchase = new Purchase(purchaseData, signature);
					result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
			} catch (Exception e) {
				result = new BillingResult(RESULT_BAD_RESPONSE, "Failed to parse purchase data");
			}
			listener.onPurchaseFinished(result, purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item"), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELLED, "User canceled"), null);
		} else {
			listener.onPurchaseFinished(new BillingResult(RESULT_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"), null);
		}
		return true;
	}

	/** After a purchase, lists the owned purchases for the listener. */
	public void handlePurchase(Purchase purchase, QueryInventoryListener listener) {
		log("purchased: " + purchase.getSku());
		// The purchase itself is only logged; the listener gets the whole owned list as the store
		// reports it.
		queryPurchase(listener);
	}

	/** Lists the owned purchases whose signature verifies, for the listener. */
	public void queryPurchase(final QueryInventoryListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
				try {
					String token = null;
					// The owned list comes in pages: the first call passes a null token, and each
					// reply may carry a continuation token that is sent back until it is null or
					// empty.
					do {
						Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, token);
						int response = responseCode(owned);
						// A non-zero page code stops paging, but the purchases taken from earlier
						// pages stay in the inventory given to the listener.
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new BillingResult(response, "Error refreshing inventory");
							break;
						}
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// Data and signature lists are matched by index; an item that fails
						// verification is skipped without changing the result, and a later item
						// with the same sku replaces the earlier one.
						for (int i = 0; i < data.size(); i++) {
							if (SignatureVerifier.verifyPurchase(publicKey, data.get(i), signatures.get(i)))
								inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
						}
						token = owned.getString("INAPP_CONTINUATION_TOKEN");
					} while (token != null && token.length() > 0);
				} catch (Exception e) {
					// Any exception, including one from an unbound service, reports
					// RESULT_REMOTE_EXCEPTION along with whatever was added so far.
					result = new BillingResult(RESULT_REMOTE_EXCEPTION, "Error refreshing inventory");
				}
				final BillingResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	/** Consumes the purchase and tells the listener. */
	public void consumeAsync(final Purchase purchase, final PurchaseCompletionListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				// A purchase without a token gets RESULT_MISSING_TOKEN before the service is
				// called.
				if (purchase.getToken().length() == 0) {
					response = RESULT_MISSING_TOKEN;
				} else {
					try {
						response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
					} catch (Exception e) {
						response = RESULT_REMOTE_EXCEPTION;
					}
				}
				final BillingResult result = new BillingResult(response, response == 0 ? "Successful consume" : "Error consuming");
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * A null bundle or a missing RESPONSE_CODE both mean 0; the value is read as a Number, so an
	 * int or a long works, and a long 7 gives 7.
	 */
	private static int responseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		if (code == null)
			return BILLING_RESPONSE_RESULT_OK;
		return ((Number) code).intValue();
	}
}
