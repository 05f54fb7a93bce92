// Stand-in for the Chartboost SDK (not served by any registry): only the members this project calls.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Receives what Chartboost does for the app. Every method does nothing (the questions answer
 * yes) until a subclass overrides it.
 */
public abstract class ChartboostDelegate {

	public boolean shouldRequestInterstitial(String location) {
		return true;
	}

	public boolean shouldDisplayInterstitial(String location) {
		return true;
	}

	public void didCacheInterstitial(String location) { }

	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) { }

	public void didShowInterstitial(String location) { }

	public void didDismissInterstitial(String location) { }

	public void didCloseInterstitial(String location) { }

	public void didClickInterstitial(String location) { }

	public void didFailToRecordClick(String url, CBError.CBClickError error) { }

	public void didShowMoreApps() { }

	public void didDismissMoreApps() { }

	public void didCloseMoreApps() { }
}
