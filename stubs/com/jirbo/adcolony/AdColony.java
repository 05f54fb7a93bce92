// Stand-in for the AdColony SDK (not served by any registry): only the members this project calls.
package com.jirbo.adcolony;

import android.app.Activity;

/**
 * The SDK's session calls. A network that fills every request with a blank ad has nothing to set
 * up, pause or resume, so these accept the calls and do nothing.
 */
public class AdColony {

	public static void configure(Activity activity, String clientOptions, String appId, String zoneId) { }

	public static void pause() { }

	public static void resume(Activity activity) { }
}
