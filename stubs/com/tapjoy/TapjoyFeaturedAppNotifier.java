// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
package com.tapjoy;

// Answers getFeaturedApp.
public interface TapjoyFeaturedAppNotifier {
	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject);
	public void getFeaturedAppResponseFailed(String error);
}
