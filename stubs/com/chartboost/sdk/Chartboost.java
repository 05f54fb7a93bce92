// Stand-in for the Chartboost SDK (not served by any registry): only the members this project calls.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Chartboost's static calls, as a network that fills every request with a blank ad: a cache
 * request is cached, and a show reports shown, then dismissed and closed. Answers go to the
 * delegate set last, on the main thread. Session and lifecycle calls have nothing to do, and no
 * impression is ever left open for the back button to close.
 */
public class Chartboost {

	private static ChartboostDelegate delegate;

	public static void startWithAppId(Activity activity, String appId, String appSignature) { }

	public static void setAutoCacheAds(boolean autoCache) { }

	public static void setImpressionsUseActivities(boolean useActivities) { }

	public static void setDelegate(ChartboostDelegate d) {
		delegate = d;
	}

	public static void cacheInterstitial(final String location) {
		post(new Runnable() {
			public void run() {
				if (delegate.shouldRequestInterstitial(location))
					delegate.didCacheInterstitial(location);
			}
		});
	}

	public static void showInterstitial(final String location) {
		post(new Runnable() {
			public void run() {
				if (!delegate.shouldDisplayInterstitial(location))
					return;
				delegate.didShowInterstitial(location);
				post(new Runnable() {
					public void run() {
						delegate.didDismissInterstitial(location);
						delegate.didCloseInterstitial(location);
					}
				});
			}
		});
	}

	public static void showMoreApps(String location) {
		post(new Runnable() {
			public void run() {
				delegate.didShowMoreApps();
				post(new Runnable() {
					public void run() {
						delegate.didDismissMoreApps();
						delegate.didCloseMoreApps();
					}
				});
			}
		});
	}

	public static void onCreate(Activity activity) { }

	public static void onStart(Activity activity) { }

	public static void onResume(Activity activity) { }

	public static void onPause(Activity activity) { }

	public static void onStop(Activity activity) { }

	public static void onDestroy(Activity activity) { }

	public static boolean onBackPressed() {
		return false;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
