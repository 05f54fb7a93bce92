// Stand-in for the AdColony SDK (not served by any registry): only the members this project calls.
package com.jirbo.adcolony;

/**
 * An ad handed to the listener; shown() tells whether it reached the screen.
 */
public class AdColonyAd {

	boolean shown = false;

	public boolean shown() {
		return shown;
	}
}
