/*
 * Runs one in-app purchase through the IAP library. Launch extras give the app ID, item name and
 * item index, and onCreate initialises the library with the listener and opens the purchase
 * dialog. Listener outcomes go to MyLib.purchaseResponse, most of them followed by finish.
 * onDestroy also reports false on every teardown, including after the listener has already
 * reported.
 */
package com.dradavex.fatfree;

import android.os.Bundle;
import android.util.Log;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public class TStoreActivity extends IAPActivity {
	private final String LOG_TAG = "libsuckies";
	String applicationID = "";
	String itemName = "";
	int itemIndex = -1;

	String pTid = null;
	String pBpinfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        applicationID = getIntent().getStringExtra("appID");
        itemName = getIntent().getStringExtra("itemName");
        // Defaults to -1 when the extra is absent; that value is still passed through to
        // purchaseResponse.
        itemIndex = getIntent().getIntExtra("itemIndex", -1);
        IAPLibSetting iapLibSetting = new IAPLibSetting();  // IAP 라이브러리 설정 정보
       
        iapLibSetting.AppID          = applicationID;
        iapLibSetting.BP_IP          = null;     // 필요시 사용
        iapLibSetting.BP_Port        = 0;        // 필요시 사용
        // The listener field is set by its initializer during construction, so it is non-null
        // here.
        iapLibSetting.ClientListener = mClientListener;
        // Any exception from init or the dialog is swallowed; the activity stays open and nothing
        // is reported until onDestroy sends false.
        try {
	        // IAP 라이브러리 초기화
	        IAPLibInit(iapLibSetting);
	        
	        // 구매 시작
	        popPurchaseDlg(itemName, null, null, null);
        } catch (Exception e) {
        	
        }
	    
    }
    
    @Override
    protected void onDestroy() {
    	MyLib.purchaseResponse(false, itemName, itemIndex);
    	super.onDestroy();
    }

    IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener()
	{
		@Override
		public void onError(int code, int detailCode) {
			Log.d("TStore", "onError, errorCode: " + code + " subErrorCode: " + detailCode);
			// These codes are only logged; no response is sent and the activity is not finished
			// here.
			switch (code)
			{
					case 1999:
							Log.d("TStore", "onError: initialization error");
							break;
					case 2000:
							Log.d("TStore", "onError: certification error");
							break;
			
					case 2001:
							Log.d("TStore", "onError: receiving info error");
							break;
					case 2002:
							Log.d("TStore", "onError: purchase processing error");
							break;
			
					case 2003:
							Log.d("TStore", "onError: item payment processing error");
							break;
					default:
							break;
			}
		}

    	@Override
    	public Boolean onItemQueryComplete() {
    		Log.d("TStore", "onItemQueryComplete");
    		return true;
    	}

		@Override
		public void onItemPurchaseComplete() {
			Log.d("TStore", "onItemPurchaseComplete");
			MyLib.purchaseResponse(true, itemName, itemIndex);
			// finish leads to onDestroy, which sends a further false report for the same item.
			finish();
		}

		@Override
		public void onDlgError() {
			Log.d("TStore", "onDlgError");
			MyLib.purchaseResponse(false, itemName, itemIndex);
			finish();
		}

		@Override
		public void onDlgPurchaseCancel() {
			Log.d("TStore", "onDlgPurchaseCancel");
			MyLib.purchaseResponse(false, itemName, itemIndex);
			finish();
		}

		@Override
		public void onDlgAutoPurchaseInfoCancel() {
			// Callbacks that only log leave the activity open and report nothing.
			Log.d("TStore", "onDlgAutoPurchaseInfoCancel");
		}

		@Override
		public void onJoinDialogCancel() {
			Log.d("TStore", "onJoinDialogCancel");
			MyLib.purchaseResponse(false, itemName, itemIndex);
			finish();
		}

		@Override
		public void onItemAuthInfo(ItemAuthInfo itemAuth) {
			Log.d("TStore", "onItemAuthInfo");
		}

		@Override
		public void onItemUseQuery(ItemUse item) {
			Log.d("TStore", "onItemUseQuery");
		}

		@Override
		public void onPurchaseDismiss() {
			Log.d("TStore", "onPurchaseDismiss");
		}

		@Override
		public void onWholeQuery(ItemAuth[] items) {
			Log.d("TStore", "onWholeQuery");
		}
    };

}
