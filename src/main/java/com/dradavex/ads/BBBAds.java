/*
 * Keeps one process-wide BBBAds holding the host Activity, its application Context, a layout and
 * the GL surface, which the network wrappers reach through static getters. init must run before
 * any getter, queueEvent or close, since each of them dereferences mAds; close drops the
 * references and the instance. The native methods are the hooks through which mediation results,
 * ad events and Tapjoy points pass to native code.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.RelativeLayout;

public class BBBAds
{
	private Activity mActivity;
	private Context mContext;
	private RelativeLayout mLayout;
	private GLSurfaceView mSurface;
	
	private static BBBAds mAds = null;

    static public synchronized void init (Activity activity, RelativeLayout layout, GLSurfaceView surface)
    {
    	// A repeated init keeps the existing instance and overwrites all four references.
    	if (mAds == null)
        {
    		mAds = new BBBAds();
        }
		
		mAds.mActivity = activity;
		mAds.mContext = mAds.mActivity.getApplicationContext();
		mAds.mLayout = layout;
		mAds.mSurface = surface;
    }
    
    static public synchronized void close()
    {
    	mAds.mActivity = null;
		mAds.mContext = null;
		mAds.mLayout = null;
		mAds.mSurface = null;
    	mAds = null;
    }
    
    static public Activity getActivity()
    {
    	return mAds.mActivity;
    }

    static public Context getContext()
    {
    	return mAds.mContext;
    }

    static public RelativeLayout getLayout()
    {
    	return mAds.mLayout;
    }
    
    static public GLSurfaceView getSurface()
    {
    	return mAds.mSurface;
    }
    
    static public void queueEvent(Runnable r)
    {
    	// Runs r on the surface's GL thread; with no surface, r is dropped with only a warning.
    	if (mAds.mSurface != null)
			mAds.mSurface.queueEvent(r);
    	else
    		Log.w("BBBAds", "No surface set, Runnable will be dropped");
    }
    
	static public native void mediationSucceeded();
	static public native void mediationFailed();
	static public native void sendTapjoyPoints(int points);
	
	static public native void adDidLoad(String placement, String network, String creativeID);
	static public native void adDidShow(String placement, String network, String creativeID);
	static public native void adDidDismiss(String placement, String network, String showDuration);
	static public native void adDidFail(String placement, String network, String error);
    
}
