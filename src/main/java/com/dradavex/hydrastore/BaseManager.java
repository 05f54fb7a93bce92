package com.dradavex.hydrastore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** A store's side of HydraStore. Purchases wait in a queue and the game validates them one at a
 * time: the head of the queue is the one the game has, until it is consumed.
 */
public abstract class BaseManager {
	protected final Context mContext;
	protected final Activity mActivity;
	/**
	 * Guarded by its own monitor. The head is the purchase the game holds. Purchase has no equals,
	 * so entries match by identity.
	 */
	private final List<Purchase> mQueue = new ArrayList<Purchase>();

	public BaseManager(Context context, Activity activity) {
		mContext = context;
		mActivity = activity;
	}

	public abstract void destroy();
	public abstract void requestPurchase(String purchaseId);
	public abstract void checkPurchases();
	public abstract void consumePurchase(Purchase purchase);
	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

	// Queues a purchase; the game gets it now if nothing is ahead of it
	protected void validatePurchase(Purchase purchase) {
		boolean head;
		synchronized (mQueue) {
			mQueue.add(purchase);
			// A size of 1 after the add means the queue was empty, so this purchase is the head.
			head = (mQueue.size() == 1);
		}
		// sendToGame runs outside the lock, so mQueue is not held during the native call.
		if (head) {
			sendToGame(purchase);
		}
	}

	// Drops a purchase from the queue; when it was the one the game had, the game gets the next
	protected void removeAndValidateNext(Purchase purchase) {
		Purchase next = null;
		synchronized (mQueue) {
			int index = mQueue.indexOf(purchase);
			// A purchase not in the queue changes nothing.
			if (index >= 0) {
				mQueue.remove(index);
				// Only removing the head hands the game a new one; removing a later entry leaves
				// the game's purchase as it was.
				if ((index == 0) && !mQueue.isEmpty()) {
					next = mQueue.get(0);
				}
			}
		}
		if (next != null) {
			sendToGame(next);
		}
	}

	protected void cancelledPurchase(String purchaseId) {
		HydraStore.purchaseCancelled(purchaseId);
	}

	// The queued purchase of that product, or null
	Purchase findPurchase(String productId) {
		synchronized (mQueue) {
			for (Purchase purchase : mQueue) {
				// The first match in queue order wins, so with two of one product the earlier one
				// is found.
				if (purchase.getProductId().equals(productId)) {
					return purchase;
				}
			}
		}
		return null;
	}

	private void sendToGame(Purchase purchase) {
		HydraStore.validatePurchase(purchase.getProductId(), purchase.getReceipt(), purchase.getSignature());
	}
}
