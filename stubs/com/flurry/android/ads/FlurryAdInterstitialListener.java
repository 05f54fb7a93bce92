// Stand-in for the Flurry ads SDK (not served by any registry): only the members this project calls.
package com.flurry.android.ads;

public interface FlurryAdInterstitialListener {

	public void onFetched(FlurryAdInterstitial interstitialAd);

	public void onRendered(FlurryAdInterstitial interstitialAd);

	public void onDisplay(FlurryAdInterstitial interstitialAd);

	public void onClose(FlurryAdInterstitial interstitialAd);

	public void onAppExit(FlurryAdInterstitial interstitialAd);

	public void onClicked(FlurryAdInterstitial interstitialAd);

	public void onVideoCompleted(FlurryAdInterstitial interstitialAd);

	public void onError(FlurryAdInterstitial interstitialAd, FlurryAdErrorType errorType, int errorCode);
}
