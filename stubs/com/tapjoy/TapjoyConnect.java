// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
// It answers as a network with a blank ad: connects succeed, the balance is 0 points, a featured
// app comes back, and every full-screen view opens and closes at once. No network I/O.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";

	// View types passed to the TapjoyViewNotifier.
	static final int VIEW_OFFER_WALL = 0;
	static final int VIEW_FEATURED_APP = 1;
	static final int VIEW_EVENT_CONTENT = 2;

	private static TapjoyConnect mInstance = null;

	private TapjoyViewNotifier mViewNotifier = null;
	private String mUserID = null;

	public static void requestTapjoyConnect(Context context, String appID, String secretKey) {
		requestTapjoyConnect(context, appID, secretKey, null, null);
	}

	public static void requestTapjoyConnect(Context context, String appID, String secretKey,
			Hashtable<String, String> flags, final TapjoyConnectNotifier notifier) {
		TapjoyLog.i(TAG, "requestTapjoyConnect " + appID);
		if(mInstance == null) {
			mInstance = new TapjoyConnect();
		}
		if(notifier != null) {
			post(new Runnable() { public void run() { notifier.connectSuccess(); }});
		}
	}

	// Null until requestTapjoyConnect.
	public static TapjoyConnect getTapjoyConnectInstance() {
		return mInstance;
	}

	// Answers on the main thread, as the SDK hands back its results.
	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
		mViewNotifier = notifier;
	}

	// Nothing is ever earned from a blank ad, so the balance stays 0.
	public void getTapPoints(final TapjoyNotifier notifier) {
		post(new Runnable() { public void run() { notifier.getUpdatePoints("Points", 0); }});
	}

	public void getFeaturedApp(final TapjoyFeaturedAppNotifier notifier) {
		// This stub always returns this fixed app, where the real SDK returns the one its server
		// features.
		final TapjoyFeaturedAppObject app = new TapjoyFeaturedAppObject();
		app.name = "Featured App";
		app.storeID = "com.example.featuredapp";
		app.amount = 10;
		post(new Runnable() { public void run() { notifier.getFeaturedAppResponse(app); }});
	}

	public void showFeaturedAppFullScreenAd() {
		post(new Runnable() { public void run() { openAndCloseView(VIEW_FEATURED_APP); }});
	}

	public void showOffers() {
		showOffers(null);
	}

	public void showOffers(final TapjoyOffersNotifier notifier) {
		post(new Runnable() {
			public void run() {
				if(notifier != null) {
					notifier.getOffersResponse();
				}
				openAndCloseView(VIEW_OFFER_WALL);
			}
		});
	}

	public void showOffersWithCurrencyID(String currencyID, boolean enableCurrencySelector, TapjoyOffersNotifier notifier) {
		// The currency id and the selector flag are only logged here, while the real SDK shows the
		// offer wall for that currency.
		TapjoyLog.i(TAG, "showOffersWithCurrencyID " + currencyID);
		showOffers(notifier);
	}

	// Opens a full-screen view that the user closes at once. Runs on the main thread.
	void openAndCloseView(int viewType) {
		TapjoyViewNotifier notifier = mViewNotifier;
		if(notifier != null) {
			notifier.viewWillOpen(viewType);
			notifier.viewDidOpen(viewType);
			notifier.viewWillClose(viewType);
			notifier.viewDidClose(viewType);
		}
	}

	public void actionComplete(String actionID) {
		TapjoyLog.i(TAG, "actionComplete " + actionID);
	}

	public void setUserID(String userID) {
		mUserID = userID;
	}

	public String getUserID() {
		return mUserID;
	}

	public void appPause() {
		TapjoyLog.i(TAG, "appPause");
	}

	public void appResume() {
		TapjoyLog.i(TAG, "appResume");
	}
}
