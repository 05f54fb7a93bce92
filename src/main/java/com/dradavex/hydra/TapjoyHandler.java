/*
 * Receives the Tapjoy SDK's callbacks for display ads, featured apps and point balances.
 * Display-ad results are ignored and failures are only logged. A featured-app response is logged
 * and then shown at once as a full-screen ad, and each point update is forwarded to the
 * HydraNetwork singleton.
 */
package com.dradavex.hydra;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyNotifier;

public class TapjoyHandler implements TapjoyNotifier, TapjoyFeaturedAppNotifier, TapjoyDisplayAdNotifier {

	private static final String TAG = "TapjoyHandler";
	private final Context mContext;
	
	public TapjoyHandler(Context context) {
		mContext = context;
	}
	
	// Tapjoy callbacks
	public void getDisplayAdResponse(View view) {
	}
	public void getDisplayAdResponseFailed(String error) {
	}
	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) {
		Log.d(TAG, "TapjoyHandler ----- getFeaturedAppResponse: " + featuredAppObject.name + ":" + featuredAppObject.storeID + ":" + featuredAppObject.amount);
		
		TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
	}
	public void getFeaturedAppResponseFailed(String error) {
		Log.d(TAG, "TapjoyHandler ----- getFeaturedAppResponseFailed: " + error);
	}
	public void getUpdatePoints(String currencyName, int pointTotal){
		Log.d(TAG, "TapjoyHandler ----- getUpdatePoints: " + currencyName + ":" + pointTotal);
		
		// Sends the full point total that Tapjoy reports, not a difference; the currency name is
		// only logged.
		HydraNetwork network = HydraNetwork.getInstance();
		network.sendTapjoyPoints(pointTotal);
	}
	public void getUpdatePointsFailed(String error) {
		Log.d(TAG, "TapjoyHandler ----- getUpdatePointsFailed: " + error);
	}

}
