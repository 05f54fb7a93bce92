/*
 * Adapts Flurry interstitials to BBBMediator: initReal builds an interstitial for the inherited
 * placement with this wrapper as its listener, load fetches it, and show displays it only when it
 * is ready. The listener callbacks report fetch, display, close and video completion. An error
 * fails either the load or the show depending on its type, and the interstitial is then rebuilt.
 */
package com.dradavex.ads;

import android.util.Log;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

public class BBBFlurryAds extends BBBNetwork implements FlurryAdInterstitialListener {
	
	private static final String LOG_TAG = "BBBFlurryAds";
	
	private FlurryAdInterstitial interstitial  = null;
	
	@Override
	public void initReal(String player) {
		Log.d(LOG_TAG, "initFlurryAds");
		interstitial = new FlurryAdInterstitial(BBBAds.getActivity(), placement);
	    interstitial.setListener(this);
	}

	@Override
	public void load(String param) {
		Log.d(LOG_TAG, "load: " + param);
		// Before initReal there is no interstitial, so load and show do nothing and report nothing
		// to the mediator.
		if (interstitial != null)
			interstitial.fetchAd();
	}

	@Override
	public void show(String param) {
		Log.d(LOG_TAG, "show: " + param);
	    if( interstitial != null ){
	    	if (interstitial.isReady()) 
	    		interstitial.displayAd();
	    	else {
	    		Log.d(LOG_TAG, "ERROR: flurry interstitial is not ready to show");
	    		BBBMediator.showFailed(BBBFlurryAds.this, "");
	    	}
	    }
	}

	@Override
	public void onFetched(FlurryAdInterstitial interstitialAd) {
		Log.d(LOG_TAG, "onFetched");
		BBBMediator.loadSucceeded(BBBFlurryAds.this, "");
	}

	@Override
	public void onRendered(FlurryAdInterstitial interstitialAd) {
		// Rendering only logs; the show is reported from onDisplay.
		Log.d(LOG_TAG, "onRendered");
	}

	@Override
	public void onDisplay(FlurryAdInterstitial interstitialAd) {
		Log.d(LOG_TAG, "onDisplay");
	    BBBMediator.showSucceeded(BBBFlurryAds.this, "");
	}

	@Override
	public void onClose(FlurryAdInterstitial interstitialAd) {
		Log.d(LOG_TAG, "onClose");
		BBBMediator.dismissed(BBBFlurryAds.this, "");
	}

	@Override
	public void onAppExit(FlurryAdInterstitial interstitialAd) {
		Log.d(LOG_TAG, "onAppExit");
	}

	@Override
	public void onClicked(FlurryAdInterstitial interstitialAd) {
		Log.d(LOG_TAG, "onClicked");
	}

	@Override
	public void onVideoCompleted(FlurryAdInterstitial interstitialAd) {
		Log.d(LOG_TAG, "onVideoCompleted");
		// Completion of a video interstitial is reported as a dismissal.
		BBBMediator.dismissed(BBBFlurryAds.this, "");
	}

	@Override
	public void onError(FlurryAdInterstitial interstitialAd, FlurryAdErrorType errorType, int errorCode) {
		Log.d(LOG_TAG, "onError, error code: " + errorCode);
		// A fetch error fails the load; an error at a later stage fails the show.
		if (errorType == FlurryAdErrorType.FETCH)
			BBBMediator.loadFailed(BBBFlurryAds.this, "");
		else
			BBBMediator.showFailed(BBBFlurryAds.this, "");
		// The destroyed interstitial is replaced, so later load and show calls reach a live one.
		interstitial.destroy();
		// initReal ignores its argument and rebuilds from placement, so the empty string has no
		// effect.
		initReal("");
	}
}
