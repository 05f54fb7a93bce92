// Stand-in for the Flurry ads SDK (not served by any registry): only the members this project calls.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * An interstitial for one ad space, filled with a blank ad: a fetch makes it ready and reports
 * fetched; a display uses the ad up and reports displayed, then closed. The listener hears on the
 * main thread. A destroyed interstitial does nothing more.
 */
public class FlurryAdInterstitial {

	private FlurryAdInterstitialListener listener;
	private boolean ready = false;
	private boolean destroyed = false;

	public FlurryAdInterstitial(Context context, String adSpace) { }

	public void setListener(FlurryAdInterstitialListener l) {
		listener = l;
	}

	public void fetchAd() {
		if (destroyed)
			return;
		post(new Runnable() {
			public void run() {
				ready = true;
				listener.onFetched(FlurryAdInterstitial.this);
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void displayAd() {
		ready = false;
		post(new Runnable() {
			public void run() {
				listener.onDisplay(FlurryAdInterstitial.this);
				post(new Runnable() {
					public void run() {
						listener.onClose(FlurryAdInterstitial.this);
					}
				});
			}
		});
	}

	public void destroy() {
		ready = false;
		destroyed = true;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
