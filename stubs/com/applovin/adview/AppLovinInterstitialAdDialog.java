// Stand-in for the AppLovin SDK (not served by any registry): only the members this project calls.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

/**
 * Shows a blank ad: the display listener hears, on the main thread, that it was displayed and
 * then hidden.
 */
public class AppLovinInterstitialAdDialog {

	private AppLovinAdDisplayListener listener;

	AppLovinInterstitialAdDialog() { }

	public void setAdDisplayListener(AppLovinAdDisplayListener l) {
		listener = l;
	}

	/**
	 * Hides at once; the SDK waits until the ad closes.
	 */
	public void showAndRender(final AppLovinAd ad) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.adDisplayed(ad);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						listener.adHidden(ad);
					}
				});
			}
		});
	}
}
