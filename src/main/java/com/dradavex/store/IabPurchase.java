package com.dradavex.store;

import com.dradavex.hydrastore.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/** A Google Play purchase, read from the purchase JSON the store returns with its signature.
 */
public class IabPurchase extends Purchase {
	String mItemType;
	String mOrderId;
	long mPurchaseTime;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;

	public IabPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this(itemType, new JSONObject(jsonPurchaseInfo), jsonPurchaseInfo, signature);
	}

	private IabPurchase(String itemType, JSONObject json, String jsonPurchaseInfo, String signature) {
		super(json.optString("productId"), jsonPurchaseInfo, signature);
		mItemType = itemType;
		mOrderId = json.optString("orderId");
		mPurchaseTime = json.optLong("purchaseTime");
		mPurchaseState = json.optInt("purchaseState");
		mDeveloperPayload = json.optString("developerPayload");
		mToken = json.optString("purchaseToken");
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
