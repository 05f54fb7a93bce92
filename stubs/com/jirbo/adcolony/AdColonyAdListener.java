// Stand-in for the AdColony SDK (not served by any registry): only the members this project calls.
package com.jirbo.adcolony;

public interface AdColonyAdListener {

	public void onAdColonyAdStarted(AdColonyAd ad);

	public void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
