// Stand-in for Google Play's in-app billing helper; the Play billing service is not rebuilt.
// Setup and consume answer OK, a purchase flow answers unpaid (-1005, user cancelled) and the
// inventory is empty, unless a test's own call (setPurchaseAnswer, setInventory) says otherwise.
// Every answer is posted to the main thread, as an asynchronous billing client's would be.
package com.dradavex.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, IabPurchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(IabPurchase purchase, IabResult result);
	}

	static IabResult sPurchaseResult = null;
	static IabPurchase sPurchase = null;
	static Inventory sInventory = new Inventory();

	// The Play billing service; it stays unbound here
	public IInAppBillingService mService = null;

	final Handler mHandler = new Handler(Looper.getMainLooper());
	volatile boolean mSetupDone = false;
	volatile boolean mDisposed = false;
	volatile boolean mAsyncInProgress = false;

	/**
	 * The key is ignored here; the real helper keeps it to verify purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	// Test only: the next purchase flows answer with this result and purchase; null, null for unpaid
	public static void setPurchaseAnswer(IabResult result, IabPurchase purchase) {
		sPurchaseResult = result;
		sPurchase = purchase;
	}

	// Test only: the purchases the store reports as owned; null for none
	public static void setInventory(Inventory inventory) {
		sInventory = (inventory != null) ? inventory : new Inventory();
	}

	/**
	 * Unlike the real helper, which throws when it is already set up, a second setup is accepted
	 * here.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		answer(new Runnable() {
			public void run() {
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(0, "setup done", null));
			}
		});
	}

	public void dispose() {
		mSetupDone = false;
		mDisposed = true;
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		startAsync("launchPurchaseFlow");
		final IabResult result = (sPurchaseResult != null) ? sPurchaseResult : new IabResult(-1005, "purchase cancelled by the user", sku);
		final IabPurchase purchase = (sPurchaseResult != null) ? sPurchase : null;
		answer(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	// No purchase activity is started here, so no activity result is the helper's
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The real helper returns true for the request code its purchase flow was launched with.
		return false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		startAsync("queryInventory");
		final Inventory inventory = sInventory;
		answer(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "inventory read", null), inventory);
			}
		});
	}

	public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener) {
		startAsync("consume");
		sInventory.mPurchases.remove(purchase);
		answer(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(0, "consumed", purchase.getProductId()));
			}
		});
	}

	// Posts an answer to the main thread; none once disposed of
	void answer(final Runnable runnable) {
		mHandler.post(new Runnable() {
			public void run() {
				mAsyncInProgress = false;
				if (!mDisposed) {
					runnable.run();
				}
			}
		});
	}

	// One operation at a time, only after setup and before dispose
	void startAsync(String operation) {
		if (mDisposed) throw new IllegalStateException("billing helper disposed: " + operation);
		if (!mSetupDone) throw new IllegalStateException("billing not set up: " + operation);
		if (mAsyncInProgress) throw new IllegalStateException("another operation is running: " + operation);
		mAsyncInProgress = true;
	}
}
