// Stand-in for the AppLovin SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {

	public void adDisplayed(AppLovinAd ad);

	public void adHidden(AppLovinAd ad);
}
