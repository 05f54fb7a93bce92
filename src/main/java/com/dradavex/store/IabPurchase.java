package com.dradavex.store;

import com.dradavex.hydrastore.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/** A Google Play purchase, read from the purchase JSON the store returns with its signature.
 */
public class IabPurchase extends Purchase {
	String mDeveloperPayload;

	public IabPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		// Parses once; a malformed string throws JSONException before any field is set.
		this(new JSONObject(jsonPurchaseInfo), jsonPurchaseInfo, signature);
	}

	private IabPurchase(JSONObject json, String jsonPurchaseInfo, String signature) {
		// Missing keys give empty strings from optString, not null. The receipt is the raw JSON
		// text.
		super(json.optString("productId"), jsonPurchaseInfo, signature);
		mDeveloperPayload = json.optString("developerPayload");
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
