package com.dradavex.ads;

import android.content.Context;
import android.content.Intent;

/**
 * Base class for ad networks. Mediation creates instances by reflection using the name "BBB" +
 * network name, so subclasses need a public no-argument constructor.
 */
public class BBBNetwork implements Comparable<BBBNetwork> {

	public static enum AdType {
		INTERSTITIAL,
		VIDEO,
		LIST,
		TRACKER,		
	};

	public String name; // every network has a name
	public String placement; // every network has a placement that it is attached to
	public int rank; // every network has a rank
	public AdType type;
	public boolean loadAttempted; // flag that indicates whether a load has been attempted on a network belonging to a placement

	public final void init(String n, String pmt, int r, String userID, String adType) {
		name = n;
		placement = pmt;
		rank = r;
		loadAttempted = false;
		if(adType.isEmpty()) adType = "INTERSTITIAL";
		// adType must match an AdType name exactly, since the mediator upper-cases it first. An
		// unknown type throws, and the mediator skips that network.
		type = AdType.valueOf(adType);
		initReal(userID);
	}

	// called once from init, when the network is created during mediation load.
	public void initReal(String userID) { }
	//
	// children of this class provide their own versions of:
	//   load, show, onCreate, onStart, onPause, onResume, onStop, onDestroy, onReceive
	//

	// called when a placement's load event is triggered and this network is the current network in the ranking
	public void load(String eventID) { }

	// called when a placement's show event is triggered and this network is the one selected to show
	public void show(String eventID) { }

	// static methods
	
	public static void onCreate() { }	
	/**
	 * Lifecycle hooks are static and found by reflection per class, so subclasses hide them rather
	 * than override them.
	 */
	public static void onStart() { }	
	public static void onResume() { }
	public static void onPause() { }
	public static void onStop() { }
	public static void onDestroy() { }
	public static boolean onBackPressed() { return false; }	
	public static void onReceive(Context context, Intent intent) { }

	/**
	 * Orders networks by descending rank, e.g. ranks 10 and 40 sort as 40, 10. The subtraction can
	 * overflow with extreme ranks.
	 */
	@Override
	public int compareTo (BBBNetwork n) {
		return n.rank - this.rank;
	}

}
