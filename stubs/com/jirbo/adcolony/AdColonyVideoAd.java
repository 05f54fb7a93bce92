// Stand-in for the AdColony SDK (not served by any registry): only the members this project calls.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

/**
 * A video ad for one zone, filled with a blank ad: show reports on the main thread that the ad
 * started, then that its attempt finished with the ad shown.
 */
public class AdColonyVideoAd extends AdColonyAd {

	private AdColonyAdListener listener;

	public AdColonyVideoAd(String zoneId) { }

	public AdColonyVideoAd withListener(AdColonyAdListener l) {
		listener = l;
		return this;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				shown = true;
				listener.onAdColonyAdStarted(AdColonyVideoAd.this);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						listener.onAdColonyAdAttemptFinished(AdColonyVideoAd.this);
					}
				});
			}
		});
	}
}
