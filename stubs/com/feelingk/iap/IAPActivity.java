// Stand-in for the T store IAP library's activity; the T store is not rebuilt. The purchase
// dialog answers unpaid (onDlgPurchaseCancel) unless a test's own call (setAnswerPaid) makes it
// answer paid (onItemPurchaseComplete). Answers are posted to the main thread.
package com.feelingk.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IAPActivity extends Activity {
	static boolean sPaid = false;

	IAPLibSetting mSetting;

	// Test only: purchase dialogs answer paid (true) or cancelled (false, the default)
	public static void setAnswerPaid(boolean paid) {
		sPaid = paid;
	}

	protected void IAPLibInit(IAPLibSetting setting) {
		mSetting = setting;
	}

	protected void popPurchaseDlg(String productId, String tid, String bpInfo, String extra) {
		final IAPLib.OnClientListener listener = mSetting.ClientListener;
		final boolean paid = sPaid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (paid) {
					listener.onItemPurchaseComplete();
				} else {
					listener.onDlgPurchaseCancel();
				}
			}
		});
	}
}
