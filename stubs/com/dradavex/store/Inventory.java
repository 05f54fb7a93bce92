// Stand-in for Google Play billing's inventory: the purchases the store reports as owned.
package com.dradavex.store;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	final List<IabPurchase> mPurchases = new ArrayList<IabPurchase>();

	// Test only: the store reports this purchase as owned
	public void addPurchase(IabPurchase purchase) {
		mPurchases.add(purchase);
	}

	public List<IabPurchase> getAllPurchases() {
		return new ArrayList<IabPurchase>(mPurchases);
	}
}
