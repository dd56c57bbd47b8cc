/*
 * Stand-in for the in-app billing helper (the store's billing service is not rebuilt here). It
 * answers like the real helper, on the main thread after the call returns: setup succeeds, the
 * inventory holds only what a test puts into storeInventory, and a purchase flow buys nothing.
 */
package com.inapp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/** What the store reports: no price and no purchase unless a test's own call puts them in. */
	public static Inventory storeInventory = new Inventory();
	/** The setup and inventory query answers; a test may make them fail. */
	public static int setupResponse = BILLING_RESPONSE_RESULT_OK;
	public static int queryResponse = BILLING_RESPONSE_RESULT_OK;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(setupResponse, setupResponse == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Billing service unavailable on device."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				for (String sku : moreSkus) {
					inv.addSkuDetails(storeInventory.getSkuDetails(sku));
					inv.addPurchase(storeInventory.getPurchase(sku));
				}
				listener.onQueryInventoryFinished(new IabResult(queryResponse, queryResponse == BILLING_RESPONSE_RESULT_OK
						? "Inventory refresh successful." : "Error refreshing inventory."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
			}
		});
	}

	public void dispose() {
		handler.removeCallbacksAndMessages(null);
	}
}
