/*
 * Displays ad HTML in a web view, opens tapped links in other apps and reports page results. init
 * installs a WebViewClient whose callbacks use the loaded, redirect and failed flags to tell a
 * finished page from a redirect or a failed load. The same callbacks toggle the progress bar and
 * report to BBBMediator and the "LoisLane" reporter through BBBNewsFlashActivity's static busy and
 * mediatedNetwork. A page asks for the ad to close by navigating to a URL with the closead scheme.
 */
package com.dradavex.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.URLEncoder;

public class BBBNewsFlashView extends WebView
{
	// Public
	public boolean loaded		= false;
	/**
	 * Set when a navigation is intercepted before the current page finished, so onPageFinished
	 * treats that page as a redirect.
	 */
	public boolean redirect		= false;
	
	// Private
	private ProgressBar progress = null;
	/**
	 * Receives closeAd requests. When it is null, as in a preload view, closead URLs do nothing.
	 */
	private BBBNewsFlashDelegate delegate = null;
	/**
	 * Set by onReceivedError and reset when the next page starts. It stops a failed page from
	 * counting as loaded.
	 */
	private boolean failed = false;
	
	
	public BBBNewsFlashView(Context context)
    {
		super(context);
		// All three constructors share init, so inflated and code-built views behave alike.
		init();
	}

	public BBBNewsFlashView(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		init();
	}
	
	public BBBNewsFlashView(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setDelegate(BBBNewsFlashDelegate d)
    {
		delegate = d;
	}
	
	public void setProgressBar(ProgressBar bar)
    {
		progress = bar;
	}
 
    private void init()
    {
    	Log.d("BBBNewsFlashView","init");
	    setWebViewClient(new WebViewClient()
	    {
	    	// Open the URL linked in the ad (in the users browser)
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url)
	    	{
	    		if (!loaded)
	        		redirect = true;
	    		loaded = false;
	    		Uri uri = Uri.parse(url);

	            // Lowercased so that "CloseAd:" matches as well.
	            String scheme = uri.getScheme().toLowerCase();
	            
	            // Very basic page callbacks: a "closead" URL closes the ad
	            if (scheme.equals("closead"))
	            {
	            	Log.d("BBBNewsFlashView","closeAd");
	            	if (delegate != null)
	            		delegate.closeAd();
	            }
	            else
	            {
	        	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	    try {
	        	    	view.getContext().startActivity(intent);
	        	    } catch (ActivityNotFoundException e) {
	        	    	Log.e("BBBNewsFlashView", "no app opens " + url);
	        	    }
	            }
	    	    // Returning true for every URL stops the web view from navigating itself.
	    	    return true;             
	    	 }
	    	
	    	// NOTIFICATIONS OR ERRORS
	    	@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon)
	    	{
	    		loaded = false;
	    		failed = false;
	    		if (progress != null)
	    			progress.setVisibility(View.VISIBLE);
	    	}
	    	
	    	@Override
	    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	    	{
	    		Log.d("BBBNewsFlashView","onReceivedError: " + description);
	    		failed = true;
	    		// A load error clears busy, reports a failed show, and records the failing URL as
	    		// an attempt before finalizing the report keyed by it.
	    		BBBNewsFlashActivity.busy = false;
	    		BBBMediator.showFailed(BBBNewsFlashActivity.mediatedNetwork, "");
	    		try {
		    		String placement = URLEncoder.encode(failingUrl, "UTF-8");
		    		BBBReporter.getReporter("LoisLane").addAttemptedNetwork(placement, BBBNewsFlashActivity.mediatedNetwork.name);
		    		BBBReporter.getReporter("LoisLane").finalizeReport(placement, BBBNewsFlashActivity.mediatedNetwork.name);
	    		} catch (Exception ex) {}
	    	}
	    	
	    	@Override
	    	public void onPageFinished(WebView view, String url)
	    	{
	    		// Trace: for a normal page, redirect is false, so loaded becomes true and the
	    		// progress bar hides. For a redirected page, redirect is true, so loaded stays
	    		// false, redirect resets and the bar stays.
	    		if (!redirect)
	    			loaded = true;
	            
	    		if (!loaded || redirect)
	            	redirect = false;
	            else if (progress != null)
	    			progress.setVisibility(View.GONE);
	    		
	    		// Below API 19, a script gives the body element a 3D transform.
	    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
	    			view.loadUrl("javascript:document.getElementsByTagName(\"body\")[0].style[\"-webkit-transform\"] = \"translate3d(0, 0, 0)\";");
	    		
	    		// a page that failed, or only redirected, has not loaded
	    		if (loaded && !failed)
	    			BBBMediator.loadSucceeded(BBBNewsFlashActivity.mediatedNetwork, "");
	    		try
	    		{
		    		// Finalizing matches a report only when the encoded URL equals the placement
		    		// it was created with, such as the encoded assembledURL.
		    		String placement = URLEncoder.encode(url, "UTF-8");
		    		BBBReporter.getReporter("LoisLane").finalizeReport(placement, BBBNewsFlashActivity.mediatedNetwork.name);
	    		} catch (Exception ex) {}
	    	}
	    });
	    
        // JavaScript runs the ad page's scripts, and the wide viewport with overview mode fits the
        // page to the view width over a translucent black background.
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    	setBackgroundColor(Color.parseColor("#48000000"));
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
    }    
}
