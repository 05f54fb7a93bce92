// Stand-in for the Playhaven SDK (not served by any registry): only the members this project calls.
package com.playhaven.src.common;

import android.app.Activity;
import android.util.DisplayMetrics;

public class PHConstants {
	private static String mToken = null;
	private static String mSecret = null;
	private static DisplayMetrics mDisplay = null;

	public static void setKeys(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	// Keeps the screen that content will be sized for.
	public static void findDeviceInfo(Activity activity) {
		mDisplay = activity.getResources().getDisplayMetrics();
	}

	// A request can be sent only once the keys and the device are known.
	public static boolean isReady() {
		return mToken != null && mSecret != null && mDisplay != null;
	}
}
