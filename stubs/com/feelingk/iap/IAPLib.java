// Stand-in for the T store IAP library: its listener for the library's answers.
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public class IAPLib {
	public interface OnClientListener {
		void onError(int code, int detailCode);
		Boolean onItemQueryComplete();
		void onItemPurchaseComplete();
		void onDlgError();
		void onDlgPurchaseCancel();
		void onDlgAutoPurchaseInfoCancel();
		void onJoinDialogCancel();
		void onItemAuthInfo(ItemAuthInfo itemAuth);
		void onItemUseQuery(ItemUse item);
		void onPurchaseDismiss();
		void onWholeQuery(ItemAuth[] items);
	}
}
