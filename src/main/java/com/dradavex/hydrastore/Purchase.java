package com.dradavex.hydrastore;

/** A store's purchase: what the game needs to validate it and to consume it later.
 */
public class Purchase {
	protected final String mProductId;
	protected final String mReceipt;
	protected final String mSignature;

	/**
	 * All fields are final, so a purchase stays as made while it waits in the queue.
	 */
	public Purchase(String productId, String receipt, String signature) {
		mProductId = productId;
		mReceipt = receipt;
		mSignature = signature;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getReceipt() {
		return mReceipt;
	}

	public String getSignature() {
		return mSignature;
	}
}
