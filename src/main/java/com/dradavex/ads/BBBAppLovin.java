/*
 * Adapts AppLovin interstitials to BBBMediator: the static onCreate initializes the SDK, initReal
 * takes the SDK instance, load fetches the next interstitial into cachedAd, and show plays it in a
 * dialog. Load results, display and hide are each reported to the mediator, and hiding clears
 * cachedAd, so after a hide the next show needs a fresh load. initReal must come before load and
 * show, because both use sdk.
 */
package com.dradavex.ads;

import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class BBBAppLovin extends BBBNetwork
{
	private static final String LOG_TAG = "BBBAppLovin";
	
	private AppLovinSdk sdk;
	private AppLovinAd cachedAd;

	@Override
	public void initReal(String player) {
		Log.d(LOG_TAG, "initAppLovin");
		sdk = AppLovinSdk.getInstance(BBBAds.getContext());
        cachedAd = null;
	}
	
	@Override
	public void load(String param) {
		
		Log.d(LOG_TAG, "requestInterstitialAd");
		sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {

            @Override
            public void adReceived(AppLovinAd ad)
            {
            	Log.d(LOG_TAG, "adReceived");
                cachedAd = ad;
                // Inside the anonymous listener, this refers to the listener itself, so
                // getInstance supplies the wrapper that the mediator expects.
                BBBMediator.loadSucceeded(getInstance(), "");
            }

            @Override
            public void failedToReceiveAd(int errorCode)
            {
            	Log.d(LOG_TAG, "failedToReceiveAd: " + errorCode);
                BBBMediator.loadFailed(getInstance(), "");
            }
        });
	}

	@Override
	public void show(String param) {
		
		Log.d(LOG_TAG, "showInterstitial");
		final AppLovinInterstitialAdDialog dialog;
		// Without a cached ad, the show fails at once rather than waiting for a load.
		if (cachedAd != null) {

            dialog = AppLovinInterstitialAd.create(sdk, BBBAds.getActivity());
            dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {

		        @Override
			    public void adHidden(AppLovinAd ad) {
		        	Log.d(LOG_TAG, "adHidden");
		        	BBBMediator.dismissed(getInstance(), "");
		        	cachedAd = null;
			    }

		        @Override
			    public void adDisplayed(AppLovinAd ad) {
		        	Log.d(LOG_TAG, "adDisplayed");
                	BBBMediator.showSucceeded(getInstance(), "");
			    }
            });
            dialog.showAndRender(cachedAd);
        } else {
        	BBBMediator.showFailed(this, "");
        }
	}

    public static void onCreate()
    {
        Log.d(LOG_TAG, "onCreate");
        AppLovinSdk.initializeSdk(BBBAds.getContext());
    }
    
	/**
	 * Gives the anonymous inner classes a handle on the enclosing wrapper.
	 */
	private BBBAppLovin getInstance()
	{
		return this;
	}
}
