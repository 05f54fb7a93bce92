// Stand-in for the AppLovin SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk;

import android.content.Context;

/**
 * One SDK per process with its ad service. A network that fills every request with a blank ad
 * has nothing to initialize.
 */
public class AppLovinSdk {

	private static final AppLovinSdk instance = new AppLovinSdk();

	private final AppLovinAdService adService = new AppLovinAdService();

	public static void initializeSdk(Context context) { }

	public static AppLovinSdk getInstance(Context context) {
		return instance;
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
