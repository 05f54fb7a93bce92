package com.dradavex.ads;

/**
 * Told by BBBNewsFlashView when the ad's page asks to close (a closead: link).
 */
public interface BBBNewsFlashDelegate
{
	/**
	 * Called when the ad's page loads a closead: link; the implementer dismisses the ad.
	 */
	public void closeAd();
}
