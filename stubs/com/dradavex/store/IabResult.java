// Stand-in for Google Play billing's result of a billing operation (response 0 is OK).
package com.dradavex.store;

public class IabResult {
	final int mResponse;
	final String mMessage;
	final String mSku;

	public IabResult(int response, String message, String sku) {
		mResponse = response;
		mMessage = message;
		mSku = sku;
	}

	public boolean isFailure() {
		return mResponse != 0;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return mMessage + " (response " + mResponse + ")";
	}
}
