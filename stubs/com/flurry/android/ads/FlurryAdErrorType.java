// Stand-in for the Flurry ads SDK (not served by any registry): only the members this project calls.
package com.flurry.android.ads;

/**
 * The stage an error happened in. The stand-in fills every request, so it reports none; the one
 * value lets a failure still be handed to a listener.
 */
public enum FlurryAdErrorType {
	FETCH
}
