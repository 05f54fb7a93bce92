package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.util.Log;

import com.playhaven.src.common.PHConstants;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

/** java/native for networking
 */
public class HydraNetwork {
	// Singleton
	private static HydraNetwork mNetwork;
	
	/**
	 * Each handler stays null until its init method runs. The show and update calls do nothing
	 * while it is null.
	 */
	private TapjoyHandler mTapjoyHandler = null;
	private PlayhavenHandler mPlayhavenHandler = null;
	
	protected final	HydraNetworkConfig mConfig;

	protected final	Context mContext;
	protected final	GLSurfaceView mSurface;
	protected final	String APP_TAG;
	
	// Constructor
	// @param config
	//		configuration for the network system
	public HydraNetwork(HydraNetworkConfig config) {
		mConfig = config;
		mContext = config.context;
		mSurface = config.surface;

		APP_TAG = config.APP_TAG;
		
		// Save singleton instance
		mNetwork = this;
	}
	
	public static HydraNetwork getInstance() {
		return mNetwork;
	}
	
	// Callbacks to native code
	//
	public static native void gotTapjoyPoints(int points);
	public static native void webviewDidDismiss();
	public static native void webviewDidFail();
	public static native void webviewDidLoad();
	public static native void webviewDidShow();
	
	// Called to send all init events, needs to be called inside the gl thread
	public native void init();

	// Returns true if device has Playhaven
	public boolean hasPlayhaven() {
		String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Playhaven is treated as present only if the device has an ANDROID_ID and it is not this
		// one fixed value.
		return (android_id != null && !android_id.equals("9774d56d682e549c"));
	}
	
	// Init playhaven
	//
	public void initPlayhaven(String key, String secret) {
		Log.d(APP_TAG,"HydraNetwork:initPlayhaven " + key);		
		// The init runs only once; later calls with other keys are ignored.
		if(mPlayhavenHandler == null) {
			// Set up Playhaven
			PHConstants.setKeys(key,secret);
			// Needs mContext to be an Activity.
			PHConstants.findDeviceInfo((Activity)mContext);
			mPlayhavenHandler = new PlayhavenHandler(mContext);
		}
	}
	
	// Init tapjoy
	//
	public void initTapjoy(String key, String secret) {
		Log.d(APP_TAG,"HydraNetwork:initTapjoy " + key);		
		if(mTapjoyHandler == null) {
			TapjoyLog.enableLogging(true);
			TapjoyConnect.requestTapjoyConnect(mContext, key, secret);
			mTapjoyHandler = new TapjoyHandler(mContext);
			// Asks for the point balance straight away. The result reaches native code through the
			// handler, which calls sendTapjoyPoints.
			updateTapjoyPoints();
		}
	}
	
	// Kill networking
	public native void kill();
	
	// Queue an event on the surface's worker thread. If you are not running the GL surface renderer worker thread, this
	// code will be ignored via warning.  Only call this if you are supporting the GL surface renderer worker thread.
	public void queueEvent(Runnable runnable) {
		if (mSurface != null) {
			mSurface.queueEvent(runnable);
		} else {
			Log.w(APP_TAG, "HydraNetwork:No surface set, Runnable will be dropped");
		}
	}
	
	// Sends tapjoy points to engine (in gl thread)
	//
	public void sendTapjoyPoints(final int currency) {
		// Points are delivered to native code on the GL thread; with no surface, they are dropped.
		this.queueEvent(new Runnable() { public void run() { HydraNetwork.gotTapjoyPoints(currency); }});
	}
	
	// Shows BBB more games
	//
	public void showBBBMoreGames() {
		Log.d(APP_TAG,"HydraNetwork:showBBBMoreGames");
		BBBWebView.showWebview("http://www.studio.example/ads/game_list_android/index.html");
	}
	
	// Shows house ad
	//
	public void showHouseAd(String url) {
		// This log text reuses the more games tag, although the ad URL comes from the caller.
		Log.d(APP_TAG,"HydraNetwork:showBBBMoreGames");
		BBBWebView.showWebview(url);
	}
	
	// Shows Playhaven
	//
	public void showPlayhaven() {
		Log.d(APP_TAG,"HydraNetwork:showPlayhavenOffer");
		if(mPlayhavenHandler != null) {
			mPlayhavenHandler.showPlayhaven();
		}
	}
	
	// Shows Playhaven list
	//
	public void showPlayhavenList() {
		Log.d(APP_TAG,"HydraNetwork:showPlayhavenOfferList");
		if(mPlayhavenHandler != null) {
			mPlayhavenHandler.showPlayhavenList();
		}
	}
	
	// Shows a Tapjoy offer
	//
	public void showTapjoyOffer() {
		if(mTapjoyHandler != null) {
			Log.d(APP_TAG,"HydraNetwork:showTapjoyOffer");
			TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(mTapjoyHandler);
		}
	}
	
	// Shows the offer wall
	//
	public void showTapjoyOfferList() {
		Log.d(APP_TAG,"HydraNetwork:showTapjoyOfferList");
		if(mTapjoyHandler != null) {
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}
	}
	
	// Updates your app's point balance.
	//
	public void updateTapjoyPoints() {
		if(mTapjoyHandler != null) {
			Log.d(APP_TAG,"HydraNetwork:updateTapjoyPoints");	
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(mTapjoyHandler);
		}
	}
}
