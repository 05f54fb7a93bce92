/*
 * Sends Playhaven publisher content requests for two fixed placements and receives their delegate
 * callbacks, each of which only writes a debug log line. showPlayhaven and showPlayhavenList pick
 * a placement name and route through sendRequest, which casts the stored context to Activity, so
 * the handler must be built with an Activity. On SDK levels up to and including Honeycomb the
 * request is posted to the UI thread; on later levels it is sent on the calling thread.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;

import org.json.JSONObject;

// Handles Playhaven delegation for GLSurface view
public class PlayhavenHandler implements PHPublisherContentRequest.PHPublisherContentRequestDelegate {
	private static final String TAG = "PlayhavenHandler";
	
	/**
	 * Context given at construction; sendRequest and both show methods cast it to Activity, so a
	 * non-Activity context fails with a ClassCastException.
	 */
	private final Context mContext;

	public PlayhavenHandler(Context context) {
		mContext = context;
	}
	
    /**
     * In both shown callers the delegate is this handler; it is passed to the request constructor
     * and also assigned to the public delegate field.
     */
    private void sendRequest(PlayhavenHandler delegate, String placement) {
        PHPublisherContentRequest request = new PHPublisherContentRequest(delegate, (Activity)mContext);
        request.delegate = delegate;
        request.placement = placement;
        request.setOverlayImmediately(true);
        request.send();
    }

    @Override
    public void contentDidFail(PHPublisherContentRequest request, Exception e) {
    	Log.d(TAG, String.format("PlayhavenHandler:Content failed with error; %s", e));
    }

    @Override
    public void didDismissContent(PHPublisherContentRequest request, PHPublisherContentRequest.PHDismissType type) {
    	Log.d(TAG, String.format("PlayhavenHandler:User dismissed request: %s of type: %s", request, type.toString()));
    }

    @Override
    public void didDisplayContent(PHPublisherContentRequest request, PHContent content) {
    	Log.d(TAG, "PlayhavenHandler:didDisplayContent...");
    }

    @Override
    public void didFail(PHPublisherContentRequest request, String error) {
    	Log.d(TAG, String.format("PlayhavenHandler:Failed with error: %s", error));
    }

    @Override
    public void requestFailed(PHAPIRequest request, Exception e) {
    	Log.d(TAG, "PlayhavenHandler:requestFailed.");
    }

    @Override
    public void requestSucceeded(PHAPIRequest request, JSONObject responseData) {
        Log.d(TAG, "PlayhavenHandler:requestSucceeded.");
    }
    
    public void showPlayhaven() {
    	// On Honeycomb and older the request goes through runOnUiThread; on later versions it is
    	// sent from the caller's thread.
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
	    	// Captures this in a final local so the anonymous Runnable can hand it to sendRequest.
	    	final PlayhavenHandler delegate = this;

	    	((Activity)mContext).runOnUiThread(new Runnable() {
	            public void run() {
	            	sendRequest(delegate, "game_launch");
	            }
	        });
	    } else {
	    	sendRequest(this, "game_launch");
	    }
    }
    
    public void showPlayhavenList() {
    	// Same version split as showPlayhaven, but with the more_games placement.
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
	    	final PlayhavenHandler delegate = this;

	    	((Activity)mContext).runOnUiThread(new Runnable() {
	            public void run() {
	            	sendRequest(delegate, "more_games");
	            }
	        });
	    } else {
	    	sendRequest(this, "more_games");
	    }
    }

    @Override
    public void willDisplayContent(PHPublisherContentRequest request, PHContent content) {
    	Log.d(TAG, "PlayhavenHandler:willDisplayContent...");
    }

    @Override
    public void willGetContent(PHPublisherContentRequest request) {
        Log.d(TAG, "PlayhavenHandler:Will get content...");
    }
}
