/*
 * Adapts Chartboost interstitials and its More Apps list to BBBMediator. The static onCreate
 * copies the credentials from AdsData, starts the SDK, turns auto-caching off and then opens the
 * session; the other statics forward Activity lifecycle events and back presses. load caches an
 * interstitial, and show displays either an interstitial or More Apps depending on type. Both
 * first install a new delegate bound to this wrapper, because the SDK holds a single static
 * delegate and its callbacks go to whichever wrapper set it last. The delegate turns SDK callbacks
 * into mediator reports, while close and click callbacks only log.
 */
package com.dradavex.ads;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class BBBChartboost extends BBBNetwork
{
	private static String LOG_TAG = "BBBChartboost";
	private static String mAppID;
	private static String mSecretKey;

	/**
	 * Because the class is static, it keeps its wrapper in inst, and each delegate reports for
	 * that one wrapper only.
	 */
	private static class MyChartboostDelegate extends ChartboostDelegate {
		
		BBBChartboost inst;
		public MyChartboostDelegate(BBBChartboost c)
		{ inst = c; }

		@Override
		public boolean shouldRequestInterstitial(String location) {
			// Returning true lets every interstitial request go ahead.
			return true;
		}

		@Override
		public boolean shouldDisplayInterstitial(String location) {
			return true;
		}
		
		@Override
		public void didCacheInterstitial(String location) {
			Log.d(LOG_TAG,  "mChartboostDelegate didCacheInterstitial " + location);
			BBBMediator.loadSucceeded(inst, "");
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			Log.d(LOG_TAG, "mChartboostDelegate didFailToLoadInterstitial " + location + " : " + error.toString());
			BBBMediator.loadFailed(inst, "");
		}

		@Override
		public void didDismissInterstitial(String location) {
			Log.d(LOG_TAG, "mChartboostDelegate didDismissInterstitial " + location);
			// Dismissal, not close, is what gets reported, so each interstitial reaches the
			// mediator once when it goes away.
			BBBMediator.dismissed(inst, "");
		}

		@Override
		public void didCloseInterstitial(String location) {
			Log.d(LOG_TAG, "mChartboostDelegate didCloseInterstitial " + location);
		}

		@Override
		public void didClickInterstitial(String location) {
			Log.d(LOG_TAG, "mChartboostDelegate didClickInterstitial " + location);
		}

        public void didShowInterstitial(String location) {
			Log.d(LOG_TAG,  "mChartboostDelegate didShowInterstitial " + location);
            BBBMediator.showSucceeded(inst, "");
        }

		public boolean shouldDisplayLoadingViewForMoreApps() {
			return true;
		}
		
		public boolean shouldRequestMoreApps() {
			return true;
		}
		
		public void didCacheMoreApps() {
			Log.d(LOG_TAG,  "mChartboostDelegate didCacheMoreApps");
		}
		
		public boolean shouldDisplayMoreApps() {
			return true;
		}
		
		public void didFailToLoadMoreApps(CBError.CBImpressionError error) {
			Log.d(LOG_TAG,  "mChartboostDelegate didFailToLoadMoreApps");
			// show requests More Apps with no separate caching step, so a load failure here is
			// reported as a failed show.
			BBBMediator.showFailed(inst, "");
		}
		
		public void didDismissMoreApps() {
			Log.d(LOG_TAG,  "mChartboostDelegate didDismissMoreApps");
			BBBMediator.dismissed(inst, "");
		}
		
		public void didCloseMoreApps() {
			Log.d(LOG_TAG,  "mChartboostDelegate didCloseMoreApps");
		}
		
		public void didClickMoreApps() {
			Log.d(LOG_TAG,  "mChartboostDelegate didClickMoreApps");
		}
				
		public void didShowMoreApps() {
			Log.d(LOG_TAG,  "mChartboostDelegate didShowMoreApps");
            // More Apps shows, failures and dismissals reach the mediator as the interstitial's do;
            // didCloseMoreApps only logs, so one close is never reported twice.
            BBBMediator.showSucceeded(inst, "");
		}

		public boolean shouldRequestInterstitialsInFirstSession() {
			return true;
		}
		
		public void didFailToLoadUrl(String url) {
			Log.d(LOG_TAG,  "mChartboostDelegate didFailToLoadUrl: " + url);			
		}

		public boolean setShouldPauseClickForConfirmation (boolean shouldPause) {
			return false;
		}

		@Override
		public void didFailToRecordClick (String url, CBError.CBClickError error) {
			Log.d(LOG_TAG,  "mChartboostDelegate didFailToRecordClick: " + url);			
		}

	}
	
	@Override
	public void initReal(String player) {
		Log.d(LOG_TAG, "initChartboost");
	}
	
	@Override
	public void load(String param) {
		Log.d(LOG_TAG, "Custom fullscreen ad called!!!");
		// The ids are set only by onCreate, so a load before it reports failure instead of calling
		// the SDK.
		if(mAppID == null || mSecretKey == null){ // Failed to cache
            BBBMediator.loadFailed(this, "");
            return;
		}
		Chartboost.setDelegate(new MyChartboostDelegate(BBBChartboost.this));
		// The inherited placement doubles as the Chartboost location, so the callbacks receive it
		// as location.
		Chartboost.cacheInterstitial(placement);
	}

	@Override
	public void show(String param) {
		
		Chartboost.setDelegate(new MyChartboostDelegate(BBBChartboost.this));
		// LIST-type placements open More Apps; every other type shows an interstitial.
		if (type == AdType.LIST) {
			Log.d(LOG_TAG,  "showOffers");
			Chartboost.showMoreApps(placement);
		} else {
			Log.d(LOG_TAG,  "showInterstitial");
			Chartboost.showInterstitial(placement);
		}
	}

	public static void onCreate() {
		Log.d(LOG_TAG,  "onCreate");
		
		mAppID = AdsData.Chartboost.appID;
		mSecretKey = AdsData.Chartboost.secretKey;
		Chartboost.startWithAppId(BBBAds.getActivity(), mAppID, mSecretKey);
		
		// Configure Chartboost impression behavior prior to calling onCreate
		Chartboost.setAutoCacheAds(false);
		Chartboost.setImpressionsUseActivities(true);
		
		// Notify the beginning of the user session
		Chartboost.onCreate(BBBAds.getActivity());
	}
	
	public static void onStart()
	{
		Log.d(LOG_TAG, "onStart");
		// Each lifecycle forwarder needs BBBAds.init first, because it passes
		// BBBAds.getActivity().
		Chartboost.onStart(BBBAds.getActivity());
	}
	
	public static void onResume() {
		Log.d(LOG_TAG, "onResume");
		Chartboost.onResume(BBBAds.getActivity());
	}
	
	public static void onPause() {
		Log.d(LOG_TAG, "onPause");
		Chartboost.onPause(BBBAds.getActivity());
	}
	
	public static void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		Chartboost.onDestroy(BBBAds.getActivity());
	}
	
	public static void onStop() {
		Log.d(LOG_TAG, "onStop");
		Chartboost.onStop(BBBAds.getActivity());
	}
	
	public static boolean onBackPressed() {
		Log.d(LOG_TAG, "onBackPressed");
		// The SDK's answer is passed back so the host Activity can tell whether Chartboost used
		// the back press.
		return Chartboost.onBackPressed();
	}
}
