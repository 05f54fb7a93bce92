/*
 * Adapts an in-app billing helper to the BaseManager purchase interface and serves as the listener
 * for its setup, inventory, purchase and consume callbacks. The constructor creates the helper and
 * starts setup. After that, requestPurchase, checkPurchases and consumePurchase drive the helper,
 * with the query and consume calls posted to the UI thread. The host activity must forward
 * handleActivityResult so that purchase results reach onIabPurchaseFinished. Results flow back
 * into the base class through validatePurchase, cancelledPurchase and removeAndValidateNext.
 * destroy nulls mHelper, and the billing calls check it before use.
 */
package com.dradavex.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.dradavex.hydrastore.BaseManager;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.hydrastore.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class StoreManager extends BaseManager implements 
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabSetupFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener  {

    IabHelper mHelper;
    /**
     * Static, so the id of the most recently requested purchase is shared across instances;
     * onIabPurchaseFinished hands it to cancelledPurchase, because that branch does not read an id
     * from the callback.
     */
    static String mPurchaseId;
    /**
     * When false, onQueryInventoryFinished validates every owned purchase regardless of its
     * developer payload.
     */
    boolean doUserCheck = true;

    public StoreManager(Context context, Activity activity) {
        super(context, activity);
        
        SharedPreferences settings = mContext.getSharedPreferences("store.google", 0);
        // The key string is the concatenation of three values stored in the store.google
        // preferences under the keys v, 3 and b, read in that order.
        String base64EncodedPublicKey = settings.getString("v", "") + settings.getString("3", "") + settings.getString("b", ""); 
    
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);
        try {
            // Setup reports back through onIabSetupFinished; an IllegalStateException here is only
            // logged, and mHelper stays set.
            mHelper.startSetup(this);
        } catch (IllegalStateException e) {
            Log.e("HydraStore", "Exception starting IabHelper: ", e);
        }
    }

    @Override
    public void destroy() {
        if (mHelper != null) {
            mHelper.dispose();
            // Nulling the helper turns later calls into no-ops, including Runnables already
            // posted, since each checks mHelper first.
            mHelper = null;
        }
    }

    public void setDoUserCheck(boolean doCheck)
    {
        doUserCheck = doCheck;
    }

    @Override
    public void requestPurchase(String purchaseId) {
        Log.d("HydraStore", "Request Purchase: " + purchaseId);
        String payload = HydraStore.getInstance().getPayload();
        // When there is no helper or HydraStore has no payload, only the debug line above is
        // logged and nothing else happens; the payload sent with the purchase is what
        // onQueryInventoryFinished later compares against.
        if ((mHelper != null) && (payload != null)) {
            mPurchaseId = purchaseId;
            try {
            	mHelper.launchPurchaseFlow(mActivity, purchaseId, 10001, this, payload);
            } catch (IllegalStateException e) {
		    	Log.e("HydraStore", "Exception while launching purchase flow");
		        e.printStackTrace();
		        // The failure dialog is created and shown on the UI thread, because this method
		        // may be called from another thread; its OK button only dismisses it.
		        mActivity.runOnUiThread(new Runnable() {
	            	public void run() {
			            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			            
			            alertDialog.setTitle(mContext.getString(R.string.purchase_failed_title));
			            alertDialog.setMessage(mContext.getString(R.string.purchase_failed_message));
			            alertDialog.setButton(mContext.getString(R.string.billing_button_ok), 
			            		new DialogInterface.OnClickListener() {
			              		public void onClick(DialogInterface dialog, int which) {
			              		}
			            });
			            alertDialog.show();
	            	}
		        });
            } 
        }

    }

    @Override
    public void checkPurchases() {
    	if (mHelper != null) {
	    	final IabHelper.QueryInventoryFinishedListener manager = this;
	        mActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	// Checked again inside the Runnable because destroy may null mHelper between
	            	// posting and running.
	            	if (mHelper != null) {
		            	try {
		            		mHelper.queryInventoryAsync(manager);
		                } catch (IllegalStateException e) {
		                	Log.e("HydraStore", "Exception while querying inventory");
		                    e.printStackTrace();
		                }
		        	}
	            }
	        });    		
    	}
    }

    @Override
    public void consumePurchase(Purchase purchase) {
        if (mHelper != null) {
        	if (purchase != null) {
        		// The Purchase is cast to IabPurchase for the helper, so any other Purchase
        		// subtype throws ClassCastException here, before anything is posted.
        		final IabPurchase fPurchase = (IabPurchase)purchase;
        		final IabHelper.OnConsumeFinishedListener manager = this;
        		mActivity.runOnUiThread(new Runnable() {
    	            public void run() {
    	            	if (mHelper != null) {
    		            	try {
    		            		mHelper.consumeAsync(fPurchase, manager);
    	                    } catch (IllegalStateException e) {
    	                    	Log.e("HydraStore", "Exception while trying to consume purchase");
    	                        e.printStackTrace();
    	                    }
    		        	}
    	            }
    	        });    		
        	}
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
            try {
                mHelper.handleActivityResult(requestCode, resultCode, data);
            } catch (IllegalStateException e) {
                Log.e("HydraStore", "Exception while handling activity result");
                e.printStackTrace();
            }
        }
    }

    private void displayBillingUnsupported() {
        SharedPreferences settings = mContext.getSharedPreferences("store.google", 0);
        // The flag defaults to true and is cleared before the dialog is posted, so the
        // unsupported-billing dialog is shown at most once while this preference is kept.
        Boolean displayUnsupported = settings.getBoolean("displayUnsupported", true );
        if (displayUnsupported) {
            settings.edit().putBoolean("displayUnsupported", false).commit();
            mActivity.runOnUiThread(new Runnable() {
                public void run() { 
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    
                    alertDialog.setTitle(mContext.getString(R.string.billing_not_supported_title));
                    alertDialog.setMessage(mContext.getString(R.string.billing_not_supported_message));
                    alertDialog.setButton(mContext.getString(R.string.billing_button_ok), 
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                    });
                    alertDialog.show();
                }
            });
        }
    }


    // IabHelper.OnIabSetupFinishedListener methods 
    
    @Override
    public void onIabSetupFinished(IabResult result) {
        // A null result counts as success; only an explicit failure logs and shows the dialog.
        if ((result != null) && result.isFailure()) {
            Log.e("HydraStore", "Problem setting up in-app billing: "  + result);
            displayBillingUnsupported();
        }
    }


    // IabHelper.QueryInventoryFinishedListener methods
    
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        // A null result also falls through to the success branch below.
        if ((result != null) && result.isFailure()) {
            Log.e("HydraStore", "Failed to query inventory: " + result);
        } else {
            List<IabPurchase> owned = null;
            if (inventory != null) {
                owned = inventory.getAllPurchases();
            }
            if (owned != null) {
                Log.d("HydraStore", "Check purchases: " + owned.size());
                Iterator<IabPurchase> iterator = owned.iterator();
                while (iterator.hasNext()) {
                    IabPurchase purchase = iterator.next();
                    if (purchase != null) {
                        String payload = purchase.getDeveloperPayload();
                        
                        // With doUserCheck on, only purchases whose payload equals the current
                        // HydraStore payload are validated; a purchase made under payload "a" is
                        // skipped once getPayload returns "b", and a null payload is always
                        // skipped.
                        if ((!doUserCheck) || ((payload != null) && payload.equals(HydraStore.getInstance().getPayload()))) {
    	                    validatePurchase(purchase);
                        }
                    }
                }
            }

        }
    }
    
    
    // IabHelper.OnIabPurchaseFinishedListener methods
    
    @Override
    public void onIabPurchaseFinished(IabResult result, IabPurchase purchase) {
        if (result.isFailure()) {
            Log.e("HydraStore", "Problem requesting purchase: " + result);
            // Response -1005 is reported to the base class as a cancellation of the stored
            // mPurchaseId.
            if (result.getResponse() == -1005) {
                cancelledPurchase(mPurchaseId);
            } else if (result.getResponse() == 7) {
            	if ((result.getSku() != null) && (mHelper != null) && (mHelper.mService != null)) {
	            	try {
	            		Bundle ownedItems = mHelper.mService.getPurchases(3, mContext.getApplicationContext().getPackageName(), "inapp", null);
	            		if (ownedItems.getInt("RESPONSE_CODE") == 0) { 
	            			ArrayList<String> customerData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	            			ArrayList<String> signatureData = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	                        // The data and signature lists are parallel; the loop stops at the end
	                        // of the shorter one and takes the first entry whose productId equals
	                        // the SKU, paired with the signature at the same index.
	                        for (int i = 0; (i < customerData.size() && (i < signatureData.size())); ++i) {
	                        	String builtData = customerData.get(i);
	        	                JSONObject json = new JSONObject(builtData);
	        	                String pid = json.optString("productId");
	                        	if (pid.equals(result.getSku())) {
		            				String signature = signatureData.get(i);
		            				IabPurchase fakedPurchase = new IabPurchase("inapp", builtData, signature);
		            				validatePurchase(fakedPurchase);
		            				break;
	                        	}
	                        }
	            		}
	            	} catch (Exception e) {}
            	}
            }
        } else {
            validatePurchase(purchase);
        }
    }
    
    
    // IabHelper.OnConsumeFinishedListener methods
    
    @Override
    public void onConsumeFinished(IabPurchase purchase, IabResult result) {
        // removeAndValidateNext runs whether or not consumption failed, so the base class moves on
        // to the next purchase either way.
        if (result.isFailure()) {
            Log.e("HydraStore", "Problem comsuming purchase: " + result);
        } 
        removeAndValidateNext(purchase);
    }
    
}
