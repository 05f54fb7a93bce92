/*
 * Connects the Tapjoy SDK to the ad mediation layer. initReal records the keys and, on the UI
 * thread, stores the user and sends one connect request; the SDK's success or failure callback
 * sets the static connected flag. load and show check that flag and the SDK instance, then either
 * drive a per-placement TJEvent or, for LIST ads, open the offer wall. SDK callbacks report load,
 * show, failure and dismissal to BBBMediator, and point balances are forwarded to BBBAds. Static
 * lifecycle hooks pause and resume the SDK, and onDestroy clears the flags so a later initReal
 * connects again.
 */
package com.dradavex.ads;

import android.util.Log;

import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyOffersNotifier;
import com.tapjoy.TapjoyViewNotifier;

public class BBBTapjoy
	extends BBBNetwork
	implements TapjoyNotifier, TapjoyViewNotifier, TapjoyConnectNotifier, TJEventCallback, TapjoyOffersNotifier
{
	private static final String LOG_TAG = "BBBTapjoy";

	/**
	 * These are static, so every instance shares one app ID, user and connection state; mInit
	 * makes only the first connect after start or onDestroy send a request.
	 */
	private static String	mAppID		= null;
	private static String	mSecretKey	= null;
	private static String	mUserID		= null;
	private static boolean	mInit		= false;
	private static boolean	mConnected	= false;

	/**
	 * The one pending or preloaded event of this instance. It is cleared on failure, on no content
	 * and when content disappears, so the next load or show builds a fresh event.
	 */
	private TJEvent mEvent = null;

	public BBBTapjoy() {
	}


	@Override
	public void initReal(final String user) {
		mAppID		= AdsData.Tapjoy.appID;
		mSecretKey	= AdsData.Tapjoy.secretKey;

		Log.d(LOG_TAG,"initTapjoy, appID: " + mAppID.substring(0,8) + "...");
		// setUser runs before connect, so mUserID is already set when the asynchronous
		// connectSuccess reads it.
		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setUser(user);
                connect();
			}
		});
	}


	@Override
	public void load(String param) {
		Log.d(LOG_TAG,"load");
		if(mConnected == false || TapjoyConnect.getTapjoyConnectInstance() == null ||
				mAppID == null || mSecretKey == null)
		{
			Log.e(LOG_TAG,"ERROR: Tapjoy not ready");
			// LIST ads (the offer wall) have nothing to preload, so they report no load failure
			// here; their offers are fetched only in show.
			if(type != AdType.LIST) BBBMediator.loadFailed(this, placement);
			return;
		}

		TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(this);
		if(type != AdType.LIST) {
			loadEvent(placement);
		}
	}


	@Override
	public void show(String param) {
		Log.d(LOG_TAG,"show");
		if(mConnected == false || TapjoyConnect.getTapjoyConnectInstance() == null ||
				mAppID == null || mSecretKey == null)
		{
			Log.e(LOG_TAG,"ERROR: Tapjoy not ready");
			BBBMediator.showFailed(this, placement);
			return;
		}

		TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(this);
		if(type != AdType.LIST) {
			showEvent(placement);
		} else if(param.isEmpty()) {
			TapjoyConnect.getTapjoyConnectInstance().showOffers(this);
		} else {
			// Show offers for the given Tapjoy virtual currency ID
			TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(param, false, this);
		}
	}


	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		Log.d(LOG_TAG,"getUpdatePoints: " + currencyName + ":" + pointTotal);
		BBBAds.sendTapjoyPoints(pointTotal);
	}


	@Override
	public void getUpdatePointsFailed(String error) {
		Log.e(LOG_TAG,"getUpdatePointsFailed: " + error);
	}


	@Override
	public void viewWillOpen(int viewType) {
		Log.d(LOG_TAG,"viewWillOpen");
	}


	@Override
	public void viewDidOpen(int viewType) {
		Log.d(LOG_TAG,"viewDidOpen");
		// Placement is passed as empty because the view callbacks carry no event name.
		BBBMediator.showSucceeded(this, "");
	}


	@Override
	public void viewWillClose(int viewType) {
		Log.d(LOG_TAG,"viewWillClose");
	}


	@Override
	public void viewDidClose(int viewType) {
		Log.d(LOG_TAG,"viewDidClose");
		BBBMediator.dismissed(this, "");
		// Without a valid user ID the balance is queried again, and the total arrives through
		// getUpdatePoints.
		if(!validUserID(mUserID)) {
			updatePoints();
		}
	}


	@Override
	public void getOffersResponse() {
		Log.d(LOG_TAG,"getOffersResponse");
	}


	@Override
	public void getOffersResponseFailed(String error) {
		Log.e(LOG_TAG,"getOffersResponseFailed: " + error);
		BBBMediator.loadFailed(this, "");
	}


	@Override
	public void sendEventCompleted(final TJEvent event, final boolean contentAvailable) {
		Log.d(LOG_TAG,"sendEventCompleted " + contentAvailable);
		// When content is available nothing is reported yet; success comes later through
		// contentIsReady.
		if(contentAvailable == false) {
			BBBMediator.loadFailed(BBBTapjoy.this, event.getName());
			mEvent = null;
		}
	}


	@Override
	public void sendEventFail(final TJEvent event, final TJError error) {
		Log.d(LOG_TAG,"sendEventFail " + error.code + ": " + error.message);
		BBBMediator.loadFailed(BBBTapjoy.this, event.getName());
		mEvent = null;
	}


	@Override
	public void contentIsReady(final TJEvent event, int withStatus) {
		Log.d(LOG_TAG,"contentIsReady withStatus: " + withStatus);
		BBBMediator.loadSucceeded(BBBTapjoy.this, event.getName());
	}


	@Override
	public void contentDidShow(TJEvent event) {
		Log.d(LOG_TAG,"contentDidShow");
	}


	@Override
	public void contentDidDisappear(TJEvent event) {
		Log.d(LOG_TAG,"contentDidDisappear");
		mEvent = null;
	}


	@Override
	public void didRequestAction(TJEvent paramTJEvent, TJEventRequest paramTJEventRequest) {
		Log.d(LOG_TAG,"didRequestAction");
	}


	public void loadEvent(String placement) {
		// An event for another placement is dropped here by clearing the reference only. For
		// example, with mEvent "A", load("B") sends a new "B" event, and a second load("B") only
		// logs that "B" is loading.
		if(mEvent != null && mEvent.getName().equals(placement) == false) {
			Log.d(LOG_TAG,"cancel event " + placement);
			mEvent = null;
		}
		if(mEvent == null) {
			Log.d(LOG_TAG,"load event " + placement);
			mEvent = new TJEvent(BBBAds.getContext(), placement, this);
			mEvent.enablePreload(true);
			mEvent.send();
		} else {
			Log.d(LOG_TAG,"currently loading " + mEvent.getName());
		}
	}


	/**
	 * With no matching event, a new one is sent with auto-present so it shows as soon as it is
	 * ready; a preloaded event for the same placement is shown directly.
	 */
	public void showEvent(String placement) {
		if(mEvent != null && mEvent.getName().equals(placement) == false) {
			Log.d(LOG_TAG,"cancel event " + placement);
			mEvent = null;
		}
		if(mEvent == null) {
			Log.d(LOG_TAG,"load event " + placement);
			mEvent = new TJEvent(BBBAds.getContext(), placement, this);
			mEvent.enableAutoPresent(true);
			mEvent.send();
		} else if(mEvent.getName().equals(placement) == true) {
			Log.d(LOG_TAG,"show event " + placement);
			mEvent.showContent();
		} else {
			Log.d(LOG_TAG,"failed to show event " + placement);
		}
	}


	public static void completeAction(String action) {
		if(mConnected == false || TapjoyConnect.getTapjoyConnectInstance() == null) {
			Log.e(LOG_TAG,"ERROR: Tapjoy not ready");
			return;
		}
		TapjoyConnect.getTapjoyConnectInstance().actionComplete(action);
	}


	public static void getTapjoyPoints() {
		// A throwaway instance serves as the points notifier; its getUpdatePoints callback passes
		// the total to BBBAds.sendTapjoyPoints.
		BBBTapjoy tjNotifier = new BBBTapjoy();
		tjNotifier.updatePoints();
	}


	public static void onResume() {
		Log.d(LOG_TAG,"onResume");
		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mConnected == false || TapjoyConnect.getTapjoyConnectInstance() == null) {
					Log.e(LOG_TAG,"ERROR: Tapjoy not ready");
					return;
				}

				// The user ID is set again before appResume so the resumed session carries it.
				if(validUserID(mUserID)) {
					TapjoyConnect.getTapjoyConnectInstance().setUserID(mUserID);
					Log.d(LOG_TAG,"TapjoyConnect setUserID: " + TapjoyConnect.getTapjoyConnectInstance().getUserID());
				}
				TapjoyConnect.getTapjoyConnectInstance().appResume();
			}
		});
	}


	public static void onPause() {
		Log.d(LOG_TAG,"onPause");
		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mConnected == false || TapjoyConnect.getTapjoyConnectInstance() == null) {
					Log.e(LOG_TAG,"ERROR: Tapjoy not ready");
					return;
				}

				TapjoyConnect.getTapjoyConnectInstance().appPause();
			}
		});
	}


	public static void onDestroy() {
		Log.d(LOG_TAG,"onDestroy");
		// Only the flags are reset, so the next initReal sends a new connect request.
		mInit = false;
		mConnected = false;
	}


	private void updatePoints() {
		Log.d(LOG_TAG,"updatePoints");
		if(mConnected == false || TapjoyConnect.getTapjoyConnectInstance() == null) {
			Log.e(LOG_TAG,"ERROR: Tapjoy not ready");
			return;
		}
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}


	private static boolean validUserID(String userID) {
		// For example, null, "" and "0" are rejected, while "42" is accepted.
		return (userID != null && userID.isEmpty() == false && userID.equals("0") == false);
	}


	private void setUser(String userId) {
		// An invalid ID leaves any earlier mUserID unchanged.
		if(validUserID(userId)) {
			Log.d(LOG_TAG,"setUser " + userId);
			mUserID = userId;
		}
	}


	private void connect() {
		if(mInit == false) {
			mInit = true;
			// The event and connected flag are cleared before the request, so load and show report
			// not ready until connectSuccess.
			mEvent = null;
	    	mConnected = false;
			Log.d(LOG_TAG,"connectTapjoy");
			TapjoyConnect.requestTapjoyConnect(BBBAds.getContext(), mAppID, mSecretKey, null, this);
		}
	}


	@Override
	public void connectSuccess() {
		Log.d(LOG_TAG,"connectSuccess");
    	// The flag is set first, so the check below depends only on the SDK instance existing.
    	mConnected = true;
		if(mConnected == false || TapjoyConnect.getTapjoyConnectInstance() == null) {
			Log.e(LOG_TAG,"ERROR: Tapjoy not ready");
			return;
		}

		// With a valid user the ID goes to the SDK; otherwise the point balance is fetched right
		// away.
		if(validUserID(mUserID)) {
			TapjoyConnect.getTapjoyConnectInstance().setUserID(mUserID);
		} else {
			updatePoints();
		}
	}


	@Override
	public void connectFail() {
		Log.e(LOG_TAG,"connectFail");
    	// mInit stays true, so connect sends no new request until onDestroy resets it.
    	mConnected = false;
	}
}
