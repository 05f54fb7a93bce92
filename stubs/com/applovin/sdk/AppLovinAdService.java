// Stand-in for the AppLovin SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Fills every request with a blank ad, handed to the listener on the main thread.
 */
public class AppLovinAdService {

	/**
	 * Never fails, unlike the SDK.
	 */
	public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.adReceived(new AppLovinAd());
			}
		});
	}
}
