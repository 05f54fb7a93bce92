// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
package com.tapjoy;

// Answers showOffers and showOffersWithCurrencyID.
public interface TapjoyOffersNotifier {
	public void getOffersResponse();
	public void getOffersResponseFailed(String error);
}
