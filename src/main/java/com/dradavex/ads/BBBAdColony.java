/*
 * Connects the AdColony video SDK to BBBMediator: the static onCreate configures the SDK on the UI
 * thread, and onPause and onResume forward the Activity lifecycle. Each load builds a new video ad
 * for the configured zone, show plays it, and the SDK callbacks report start, dismissal or
 * failure. mAd is cleared after every finished attempt, so each show needs its own load.
 */
package com.dradavex.ads;

import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;

public class BBBAdColony extends BBBNetwork implements AdColonyAdListener {
	
	private static final String LOG_TAG = "BBBAdColony";
	private static String mOptions;
	private static String mAppID;
	private static String mZoneId;
	
	private AdColonyVideoAd mAd = null;
	
	@Override
	public void initReal(String player) {
		Log.d(LOG_TAG, "initAdColony");
	}
	
	@Override
	public void load(String param) {
		Log.d(LOG_TAG, "load");
		mAd = new AdColonyVideoAd(mZoneId).withListener(this);
		// Load is reported as successful right away
		BBBMediator.loadSucceeded(BBBAdColony.this, "");
	}

	@Override
	public void show(String param) {
		Log.d(LOG_TAG, "show");
		
		if (mAd != null) {
			mAd.show();
		} else {
			BBBMediator.showFailed(this, "");
		}
	}
	
	public static void onCreate()
	{
		Log.d(LOG_TAG, "onCreate");
		
		// With a version name of 1.2, the finished options read version:1.2,store:google.
		mOptions = "version:" + BBBDeviceDataGrabber.getGameVersion() + ",store:";
		
		mOptions += "google";
		mAppID = AdsData.AdColony.appId;
		mZoneId = AdsData.AdColony.zoneId;
		
		BBBAds.getActivity().runOnUiThread(new Runnable() {
		    public void run() {
				// The statics are assigned before this runnable is posted, so it reads their final
				// values.
				AdColony.configure(BBBAds.getActivity(), mOptions, mAppID, mZoneId);
		    }
		});

	}
	
	public static void onPause()
	{
		Log.d(LOG_TAG, "onPause");
		AdColony.pause();
	}
	
	public static void onResume()
	{
		Log.d(LOG_TAG, "onResume");
		AdColony.resume(BBBAds.getActivity());
	}
	
	
	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		Log.d(LOG_TAG, "ad shown for zone " + mZoneId);
		BBBMediator.showSucceeded(this, "");
	}

	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		// shown() separates an ad that played and is now dismissed from an attempt that never
		// played.
		if (ad != null && ad.shown()) {
			Log.d(LOG_TAG, "ad dismissed for zone " + mZoneId);
			BBBMediator.dismissed(this, "");
		} else {
			Log.d(LOG_TAG, "ad failed to show for zone " + mZoneId);
			BBBMediator.showFailed(this, "");
		}
		mAd = null;
	}
}
