// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {
	private static boolean mLogging = false;

	public static void enableLogging(boolean enable) {
		mLogging = enable;
	}

	// The SDK's own messages, written only while logging is on.
	static void i(String tag, String message) {
		if(mLogging) {
			Log.i(tag, message);
		}
	}
}
