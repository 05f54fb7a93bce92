// Stand-in for the Playhaven SDK (not served by any registry): only the members this project calls.
package com.playhaven.src.common;

import android.os.Handler;
import android.os.Looper;

// A request to the Playhaven API.
public class PHAPIRequest {
	// Answers on the main thread, as the SDK hands back its results.
	protected static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
