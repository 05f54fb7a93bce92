package com.dradavex.hydrastore;

/** java/native for the store: the engine's calls go to the store's manager
 */
public class HydraStore {
	// Singleton
	private static HydraStore mStore;

	private final BaseManager mManager;
	// The user's identity, put on purchases and checked on restore; null until the engine sets it
	private volatile String mPayload = null;

	/**
	 * Each new HydraStore replaces the singleton; the last one made wins.
	 */
	public HydraStore(BaseManager manager) {
		mManager = manager;

		// Save singleton instance
		mStore = this;
	}

	public static HydraStore getInstance() {
		// null until a HydraStore has been made.
		return mStore;
	}

	// Callbacks to native code
	//
	public static native void validatePurchase(String productId, String receipt, String signature);
	/**
	 * Native; tells the engine the store reported this purchase as cancelled.
	 */
	public static native void purchaseCancelled(String productId);

	public void setPayload(String payload) {
		mPayload = payload;
	}

	public String getPayload() {
		return mPayload;
	}

	public void requestPurchase(String productId) {
		mManager.requestPurchase(productId);
	}

	public void checkPurchases() {
		mManager.checkPurchases();
	}

	// Consumes the queued purchase of that product; nothing when none is queued
	public void consumePurchase(String productId) {
		// findPurchase gives null for a product that is not queued, and that null is passed on.
		mManager.consumePurchase(mManager.findPurchase(productId));
	}
}
