// Stand-in for the AppLovin SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {

	public void adReceived(AppLovinAd ad);

	public void failedToReceiveAd(int errorCode);
}
