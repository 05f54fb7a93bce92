/*
 * Passes page-load success, failure and dismissal on to HydraNetwork, and never lets the WebView
 * follow a link itself. A link with the "closead" scheme closes the BBBWebView instance. Any other
 * link is sent out as a VIEW intent for another app to open.
 */
package com.dradavex.hydra;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class BBBWebViewClient extends WebViewClient {
	public BBBWebViewClient(){
		Log.d("BBBWebViewClient", "BBBWebViewClient()");
	}

    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
        Log.d("BBBWebViewClient", "Page has failed to load");
        HydraNetwork.getInstance().webviewDidFail();
    }
    
    @Override
    public void onPageFinished(WebView view, String url){
		Log.d("BBBWebViewClient", "Page has finished loading");
		HydraNetwork.getInstance().webviewDidLoad();
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
		Uri uri = Uri.parse(url);
		if (uri.getScheme().toLowerCase().equals("closead")){
			Log.d("BBBWebViewClient", "closead");
			HydraNetwork.getInstance().webviewDidDismiss();
			BBBWebView.getInstance().destroy();
			return true;
		} else {
			Log.d("BBBWebViewClient", "launch "+url);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
			try {
				view.getContext().startActivity(launchBrowser);
			} catch (ActivityNotFoundException e) {
				Log.e("BBBWebViewClient", "no app opens " + url);
			}
			// Returning true stops the WebView from loading the link, even when no app could open
			// it.
			return true;
		}
	}
}
