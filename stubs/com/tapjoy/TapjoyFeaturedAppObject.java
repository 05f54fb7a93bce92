// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
package com.tapjoy;

// The app a featured-app ad promotes.
public class TapjoyFeaturedAppObject {
	public String name;
	public String storeID;
	// Currency the user earns by installing the app.
	public int amount;
}
