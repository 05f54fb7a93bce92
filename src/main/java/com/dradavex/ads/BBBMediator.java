package com.dradavex.ads;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBBMediator {

	private static final String LOG_TAG = "BBBMediator";

	private static final String baseURL = "https://ads.mediation-host.example/mediation/";

	private static final long LOAD_TIMEOUT = 5000;                  // time (ms) before a network that has not responded with success or failure is considered timed out.
	private static final int MEDIATION_VERSION = 2;                 // mediation version sent with every request
	private static String userID = "";                              // user ID defined by the game
	public static String paramsFromGame = "";                       // parameters sent to us during the mediation request. networks can decide to use them or not.
	public static String uaID = "";                                 // uaID of this user
	public static String mediationID = "";							// mediationID returned to us after we request for mediation data
	// the download task adds placements while the game looks them up on other threads
	private static volatile List<Placement> placements = new CopyOnWriteArrayList<Placement>();

	/**
	 * Downloads only when the placement list is empty. Without autoClear, a second call while
	 * placements exist is ignored. The "mv=" prefix and MEDIATION_VERSION are added to
	 * paramsFromGame, but the task gets the raw mediationParams.
	 */
	public static void getMediationData(String ID, final String mediationParams, boolean autoClear) {
		// only download mediation data if the list of placements exists and is empty
		if (null != placements) {
			if (autoClear)
				clearMediationData();

			if (placements.isEmpty()) {
				Log.d(LOG_TAG, "getMediationData");

				userID = ID;
				paramsFromGame = "mv=" + String.valueOf(MEDIATION_VERSION) + '&' + mediationParams;
				Log.d(LOG_TAG, "paramsFromGame " + paramsFromGame);
				BBBAds.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AsyncMediationDataGetter().execute(mediationParams);
					}
				});
			} else {
				Log.d(LOG_TAG, "Clear mediation data before downloading new stuff");
			}
		}
	}

	public static void clearMediationData() {
		Log.d(LOG_TAG, "clearMediationData");
		if (null != placements) {
			placements.clear();
		}
	}

	/**
	 * Starts one network's load on the UI thread, with a LOAD_TIMEOUT timer. When no untried
	 * network remains, it reports failure and resets the attempt flags, so the next call starts
	 * fresh.
	 */
	public static void loadPlacement(final String placementName, final String eventID) {
		Log.d(LOG_TAG, "loadPlacement: " + placementName + " with param: " + eventID);
		Placement currentPlacement = getPlacementFromString(placementName);
		if (currentPlacement != null) {
			final BBBNetwork curNetwork = getNextNetwork(currentPlacement.networks, currentPlacement.rankType);
			final Placement curPlacement = currentPlacement;
			if (curNetwork != null) {
				BBBAds.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						curPlacement.startLoadTimer(curNetwork, eventID);
						curNetwork.load(eventID);
					}
				});
			} else {
				BBBAds.adDidFail(placementName, "unknown", "all_networks_failed");
				BBBReporter.getReporter("ClarkKent").finalizeReport(placementName, "") ;
				resetLoadStatusOfNetworks(currentPlacement.networks);
			}
		} else {
			BBBAds.adDidFail(placementName, "unknown", "placement_not_found");
			BBBReporter.getReporter("ClarkKent").finalizeReport(placementName, "") ;
		}
	}

	/**
	 * With requireLoad, only the network that already loaded is shown, and the loaded slot is then
	 * emptied so it is shown once. Without requireLoad, the next ranked network is asked to show
	 * directly, and no load flags change.
	 */
	public static void showPlacement(final String placementName, final String eventID, boolean requireLoad) {
		Log.d(LOG_TAG, "showPlacement: " + placementName + " with param: " + eventID + " require load? " + requireLoad);
		Placement currentPlacement = getPlacementFromString(placementName);
		if ((currentPlacement != null) && (currentPlacement.loadedNetwork != null) && requireLoad) {
			final BBBNetwork networkToShow = currentPlacement.loadedNetwork;
			BBBAds.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					networkToShow.show(eventID);
				}
			});
			// Cleared here on the calling thread, while show runs later on the UI thread.
			currentPlacement.loadedNetwork = null;
		} else if (currentPlacement != null && !requireLoad) {
			final BBBNetwork curNetwork = getNextNetwork(currentPlacement.networks, currentPlacement.rankType);
			if (curNetwork != null) {
				BBBAds.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						curNetwork.show(eventID);
					}
				});
			} else {
				BBBAds.adDidFail(placementName, "unknown", "all_networks_failed");
				BBBReporter.getReporter("ClarkKent").finalizeReport(placementName, "") ;
			}
		} else {
			BBBAds.adDidFail(placementName, "unknown", "placement_not_found");
			BBBReporter.getReporter("ClarkKent").finalizeReport(placementName, "") ;
		}
	}

	public static boolean isPlacementLoaded(String placementName) {
		Log.d(LOG_TAG, "isPlacementLoaded: " + placementName);
		Placement currentPlacement = getPlacementFromString(placementName);
		return currentPlacement != null && currentPlacement.loadedNetwork != null;
	}

	public static boolean hasPlacement(String placementName) {
		Log.d(LOG_TAG, "hasPlacement: " + placementName);
		Placement currentPlacement = getPlacementFromString(placementName);
		return currentPlacement != null;
	}

	public static void completeAction(String network, String popupTitle) {
		try {
			// Calls the static method completeAction(String) on class BBB<network>. Any lookup or
			// call error is only logged.
			Class<?> networkClass = Class.forName("com.dradavex.ads.BBB" + network);
			Method mtd = networkClass.getMethod("completeAction", String.class);
			mtd.invoke(networkClass, popupTitle);
		} catch (Exception e) {
			Log.d(LOG_TAG, "failed to complete action: " + popupTitle);
		}
	}

	public static void getTapjoyPoints() {
		try {
			Class<?> networkClass = Class.forName("com.dradavex.ads.BBBTapjoy");
			Method mtd = networkClass.getMethod("getTapjoyPoints");
			mtd.invoke(networkClass);
		} catch (Exception e) {
			Log.d(LOG_TAG, "failed to get tapjoy points");
		}
	}

	/**
	 * Called on a load failure and from TimeoutTask. The network is marked as attempted before
	 * reloading, so getNextNetwork moves on. The chain ends when none are left and loadPlacement
	 * reports all_networks_failed. A network already marked (its load timed out) that fails late,
	 * or a placement cleared meanwhile, leaves the chain as it is.
	 */
	protected static void loadFailed(BBBNetwork network, String loadParam) {
		Placement currentPlacement = getPlacementFromString(network.placement);
		if (currentPlacement == null || network.loadAttempted)
			return;
		// kill the timer.
		currentPlacement.cancelLoadTimer();
		network.loadAttempted = true;

		// keep track of which networks have been attempted while the app is running using the reporting tool 
		// regardless of the failures or successes
		BBBReporter.getReporter("ClarkKent").addAttemptedNetwork(network.placement, network.name);
		loadPlacement(network.placement, loadParam);
	}

	/**
	 * The first success wins, but only while that placement's load timer is still running, and
	 * only from a network not yet marked as failed. cancelLoadTimer returns false once a timeout or
	 * failure has already cleared it, and a timed-out network stays marked while the next one
	 * loads, so a late success after the timeout is ignored.
	 */
	protected static void loadSucceeded(BBBNetwork network, String loadParam) {
		Placement currentPlacement = getPlacementFromString(network.placement);
		// check to see if this placement has a loaded network. If this placement
		// does, we should ignore the successful load of this ad as well, once its timer is cancelled
		if ((currentPlacement != null) && !network.loadAttempted && currentPlacement.cancelLoadTimer() && (currentPlacement.loadedNetwork == null)) {
			// If we've made it here, this is a valid network that is loaded.
			// Set the loadedNetwork field of this Placement.
			currentPlacement.loadedNetwork = network;
			// reset the load status of the networks of the placement, so that all are available for next load.
			resetLoadStatusOfNetworks(currentPlacement.networks);
			BBBAds.adDidLoad(network.placement, network.name, loadParam);
			BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement, network.name) ;
		} else {
			Log.d(LOG_TAG, "network load succeeded, but placement either doesnt exist (wut) or the placement already has a loaded network");
		}
	}

	protected static void showFailed(BBBNetwork network, String showParam) {
		BBBAds.adDidFail(network.placement, network.name, showParam);
		// keep track of which networks have been attempted while the app is running using the reporting tool
		// regardless of the failures or successes
		BBBReporter.getReporter("ClarkKent").addAttemptedNetwork(network.placement, network.name);
		BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement, "");
	}

	protected static void showSucceeded(BBBNetwork network, String showParam) {
		BBBAds.adDidShow(network.placement, network.name, showParam);
		BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement, network.name) ;
	}

	protected static void dismissed(BBBNetwork network, String dismissParam) {
		BBBAds.adDidDismiss(network.placement, network.name, dismissParam);
	}

	/*
	* Interactions with the Activity life cycle
	*/

	public static void onCreate() {
		BBBReporter.onCreate();
		callSystemEventForEachNetwork("onCreate");
	}

	public static void onStart() {
		callSystemEventForEachNetwork("onStart");
	}

	public static void onResume() {
		callSystemEventForEachNetwork("onResume");
	}

	public static void onPause() {
		callSystemEventForEachNetwork("onPause");
	}

	public static void onStop() {
		callSystemEventForEachNetwork("onStop");
	}

	public static void onDestroy() {
		BBBReporter.onDestroy();
		callSystemEventForEachNetwork("onDestroy");
	}

	public static boolean onBackPressed() {
		// Asks each enabled network in turn. The first one that returns true consumes the back
		// press, and later networks are not asked.
		Class<?>[] ntwClasses = AdsData.class.getDeclaredClasses();
		for (Class<?> cls : ntwClasses) {
			try {
				boolean enabled = cls.getField("enabled").getBoolean(null);
				if (enabled) {
					Class<?> ntw = Class.forName("com.dradavex.ads.BBB" + cls.getSimpleName());
					Method mtd = ntw.getMethod("onBackPressed");
					Object retVal = mtd.invoke(ntw);
					if ((Boolean)retVal){
						return true;
					}
				}
			} catch (Exception e) {
				Log.d(LOG_TAG, "failed calling onBackPressed for class: " + cls.getName());
			}
		}
		return false;
	}

	public static void onReceive(Context context, Intent intent) {
		Class<?>[] ntwClasses = AdsData.class.getDeclaredClasses();
		for (Class<?> cls : ntwClasses) {
			try {
				boolean enabled = cls.getField("enabled").getBoolean(null);
				if (enabled) {
					Class<?> ntw = Class.forName("com.dradavex.ads.BBB" + cls.getSimpleName());
					Method mtd = ntw.getMethod("onReceive", Context.class, Intent.class);
					mtd.invoke(ntw, context, intent);
				}
			} catch (Exception e) {
				Log.d(LOG_TAG, "failed calling onReceive for class: " + cls.getSimpleName());
			}
		}
	}

	/**
	 * Generic method that is called for every network during an activity life cycle event
	 */
	private static void callSystemEventForEachNetwork(String eventName) {
		Class<?>[] ntwClasses = AdsData.class.getDeclaredClasses();
		for (Class<?> cls : ntwClasses) {
			try {
				boolean enabled = cls.getField("enabled").getBoolean(null);
				if (enabled) {
					Class<?> ntw = Class.forName("com.dradavex.ads.BBB" + cls.getSimpleName());
					Method mtd = ntw.getMethod(eventName);
					mtd.invoke(ntw);
				}
			} catch (Exception e) {
				Log.d(LOG_TAG, "failed calling event: " + eventName + " for class: " + cls.getSimpleName() + " for reason: " + e.toString());
			}
		}
	}

	/**
	 * Picks the next network that has not had a load attempted. For "percent", the chance is
	 * weighted by rank among untried networks, e.g. ranks 50, 30, 20 give rngNetwork in 0..99, and
	 * 0..49 picks the first. For "priority", it takes the first untried network in list order,
	 * which is sorted by rank descending. Any other rankType, or every network already tried,
	 * returns null.
	 */
	private static BBBNetwork getNextNetwork(List<BBBNetwork> networks, String rankType){
		Log.d(LOG_TAG, "getNextNetwork");

		if (rankType.equalsIgnoreCase("percent")){

			int networkRanks = 0;
			for (BBBNetwork n : networks){
				if ( !n.loadAttempted)
					networkRanks += n.rank;
			}

			int cumulativeRank = 0;
			// If every untried rank is 0, rngNetwork is 0 and no range [c, c+0) contains it, so
			// null is returned even though networks remain.
			int rngNetwork = (int)(Math.random() * networkRanks);
			for (BBBNetwork n : networks) {
				if (!n.loadAttempted){
					if ((rngNetwork >= cumulativeRank) && (rngNetwork < (cumulativeRank + n.rank))){
						return n;
					}
					cumulativeRank = cumulativeRank + n.rank;
				}
			}
		} else if (rankType.equalsIgnoreCase("priority")){
			for (int i = 0; i < networks.size()	; i++){
				if (networks.get(i).loadAttempted == false) {
					return networks.get(i);
				}
			}
		}

		return null;
	}


	private static Placement getPlacementFromString(String placement){
		Log.d(LOG_TAG, "getPlacementFromString");
		Placement foundPlacement = null;

		for (Placement p : placements) {
			if (p.name.equalsIgnoreCase(placement)){
				foundPlacement = p;
				break;
			}
		}

		return foundPlacement;
	}

	/*
	 * Set all the load statuses of all the networks (of this placement) to false, so that
	 * they can all be available for next load.
	 */
	private static void resetLoadStatusOfNetworks(List<BBBNetwork> networks) {
		Log.d(LOG_TAG, "resetLoadStatusOfNetworks");
		for (BBBNetwork n : networks) {
			n.loadAttempted = false;
		}
	}

	/**
	 * Loads information into the mediation data structs from JSON.
	 * Returns true if this was successful, or false if not.
	 */
	private static boolean loadPlacementsFromJSON(String JSON) {
		// compile the mediation data structs from JSON
		if (null == JSON) {
			Log.d(LOG_TAG, "loadMediation: null jsonData");
			return false;
		}

		Log.d(LOG_TAG, "loadPlacementsFromJSON: " + JSON);
		try {
			JSONObject jsonObj = new JSONObject(JSON);
			if (null != jsonObj) {
				// getString on a numeric value returns its text, so the local fallback's 0 becomes
				// "0".
				uaID =jsonObj.getString("uaid");
				mediationID = jsonObj.getString("mediationid");
				JSONArray mediation = jsonObj.getJSONArray("mediation");
				for (int i = 0; i < mediation.length(); ++i) {
					JSONObject placementJson = mediation.getJSONObject(i);
					Placement placement = new Placement();
					placement.name = placementJson.getString("placement");
					placement.rankType = placementJson.getString("type");
					placement.loadedNetwork = null;
					placement.networks = new ArrayList<BBBNetwork>();
					JSONArray networks = placementJson.getJSONArray("networks");
					for (int j = 0; j < networks.length(); ++j) {
						JSONObject networkJson = networks.getJSONObject(j);
						String networkName = networkJson.getString("name");
						// getInt accepts numeric strings, so rank "25" in the fallback JSON parses
						// to 25.
						int networkRank = networkJson.getInt("rank");
						String networkType = networkJson.optString("type", "interstitial");
						try {
							BBBNetwork networkInstance =
								Class.forName("com.dradavex.ads.BBB" + networkName).asSubclass(BBBNetwork.class).newInstance();
							networkInstance.init(networkName, placement.name, networkRank, userID, networkType.toUpperCase());
							placement.networks.add(networkInstance);
						}
						catch (Exception e) {
							Log.e(LOG_TAG, "Network failed to initialize, " + e.toString());
						}
					}
					// Sorted highest rank first, via BBBNetwork.compareTo. The "priority"
					// selection depends on this order.
					Collections.sort(placement.networks);
					placements.add(placement);
				}
				return true;
			} else {
				Log.d(LOG_TAG, "loadMediation: null jsonObj");
				return false;
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "malformed JSON data in mediation: " + e.toString());
			placements.clear();
			return false;
		}
	}

	/**
	 * Holds one placement's networks, the network currently loaded (if any), and the pending load
	 * timeout. A non-null timer means a load is in flight.
	 */
	private static class Placement {
		public String name;
		public String rankType;
		public BBBNetwork loadedNetwork;
		public List<BBBNetwork> networks;
		private Timer loadTimeoutTimer;

		public void startLoadTimer(BBBNetwork network, String loadParam) {
			// A new daemon timer is created for each load. Any earlier timer is cancelled first.
			cancelLoadTimer();
			loadTimeoutTimer = new Timer("load_timeout", true);
			loadTimeoutTimer.schedule(new TimeoutTask(network, loadParam), LOAD_TIMEOUT);
		}

		public boolean cancelLoadTimer() {
			boolean timerCancelled = false;
			if (null != loadTimeoutTimer) {
				loadTimeoutTimer.cancel();
				loadTimeoutTimer = null;
				timerCancelled = true;
			}
			return timerCancelled;
		}

		public boolean isTimerActive() {
			return (null != loadTimeoutTimer);
		}
	}

	/**
	 * Posts device data, then the game's parameters, to baseURL. It falls back to the built-in
	 * JSON when the response cannot be parsed or the request throws, and calls exactly one of
	 * mediationSucceeded or mediationFailed.
	 */
	private static class AsyncMediationDataGetter extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) { // params[0] should be the mediation parameters

			// grab mediation data from mediation server based on the parameters we set up
			String mediationParamString;
			mediationParamString = "";
			mediationParamString = mediationParamString.concat("mv=" + String.valueOf(MEDIATION_VERSION));
			mediationParamString = mediationParamString.concat("&imei=" + BBBDeviceDataGrabber.getIMEI());
			mediationParamString = mediationParamString.concat("&androidID=" + BBBDeviceDataGrabber.getAndroidID());
			mediationParamString = mediationParamString.concat("&androidAdID=" + BBBDeviceDataGrabber.getAndroidAdvertisingID());
			mediationParamString = mediationParamString.concat("&gameVersion=" + BBBDeviceDataGrabber.getGameVersion());
			mediationParamString = mediationParamString.concat("&osVersion=" + BBBDeviceDataGrabber.getOSVersion());
			mediationParamString = mediationParamString.concat("&device=" + BBBDeviceDataGrabber.getDevice());
			mediationParamString = mediationParamString.concat("&model=" + BBBDeviceDataGrabber.getModel());
			mediationParamString = mediationParamString.concat("&userLocation=" + BBBDeviceDataGrabber.getUserLocation());

			// keep a reference to the connection
			HttpURLConnection urlConnection = null;
			try {
				// create and setup the connection
				urlConnection = (HttpURLConnection)(new URL(baseURL)).openConnection();
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");

				// setup the parameters
				mediationParamString +=	(params[0].length() > 0 ? "&" + params[0] : "");
				Log.d(LOG_TAG, "mediation parameters: " + mediationParamString);
				// Content-Length counts the UTF-8 bytes that are written.
				urlConnection.setRequestProperty("Content-Length",""+ Integer.toString(mediationParamString.getBytes("UTF-8").length));
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.write(mediationParamString.getBytes("UTF-8"));
				wr.flush();
				wr.close();

				// get the response stream and read the response
				InputStream is = urlConnection.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					sb = sb.append(line + "\n");
				}
				is.close();
				r.close();

				String output = sb.toString();

				// load the placements using the ad mediation json data we got back.
				if (loadPlacementsFromJSON(output)) {
					BBBAds.mediationSucceeded();
				} else {
					//if we did not get json data from network use local one!!!
					if (loadPlacementsFromJSON(AdsData.localMediation)) {
						BBBAds.mediationSucceeded();
					} else {
						BBBAds.mediationFailed();
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Something happened when trying to get the ad URL: ", e);
				//if we did not get json data from network use local one!!!
				if (loadPlacementsFromJSON(AdsData.localMediation)) {
					BBBAds.mediationSucceeded();
				} else {
					BBBAds.mediationFailed();
				}
			}

			// close the connection if it was made
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
			return null;
		}
	}

	/**
	 * Runs on the timer thread and treats the network as failed, which moves on to the next
	 * network.
	 */
	private static class TimeoutTask extends TimerTask {
		private BBBNetwork network;
		private String loadParam;

		public TimeoutTask(BBBNetwork n, String lp) {
			network = n;
			loadParam = lp;
		}

		@Override
		public void run() {
			Log.d(LOG_TAG, "Ad network (" + network.name + ") load timed out, trying next available network");
			loadFailed(network, loadParam);
		}
	}

}
