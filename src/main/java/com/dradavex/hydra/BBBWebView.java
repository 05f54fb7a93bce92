/*
 * Shows a URL full-screen in its own activity. showWebview stores the URL in the intent under
 * "url", and onCreate reads it back and loads it into a new WebView. onCreate also keeps the
 * newest instance in a static field so BBBWebViewClient can close it. Both back paths report the
 * dismissal to HydraNetwork and then finish through destroy.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

public class BBBWebView extends Activity {

	private static BBBWebView mInstance = null;
	private WebView webview_;

	public static BBBWebView getInstance(){
		return mInstance;
	}

	public static void showWebview(String theURL){
		Log.d("BBBWebView", "showWebview");
		Intent webIntent = new Intent(HydraNetwork.getInstance().mContext, BBBWebView.class);
		Bundle tBundle = new Bundle();
		tBundle.putString("url", theURL);
		webIntent.putExtras(tBundle);
		HydraNetwork.getInstance().mContext.startActivity(webIntent);
	}

	public void destroy(){
		Log.d("BBBWebView", "******DESTROY********");
		webview_ = null;
		finish();
	}

	/**
	 * Reports the dismissal before closing; the back key handler below comes here too.
	 */
	public void onBackPressed(){
	 	Log.d("BBBWebView", "******USER PRESSED BACK********");
	 	HydraNetwork.getInstance().webviewDidDismiss();
	 	destroy();
	}

	public void onCreate(Bundle savedInstanceState){
		Log.d("BBBWebView", "******ON CREATE********");
        // This system property turns off HTTP keep-alive for the whole process, not only for this
        // page.
        System.setProperty("http.keepAlive", "false");
		super.onCreate(savedInstanceState);

		//Store a reference to the most recent instance of this object:
		mInstance = this;

		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		Log.d("BBBWebView", "url="+url);
		webview_ = new WebView(this);
		setContentView(webview_);
		webview_.setWebViewClient(new BBBWebViewClient());
        
		webview_.loadUrl(url);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returns true so the key is consumed and the activity closes only through onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)){
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
