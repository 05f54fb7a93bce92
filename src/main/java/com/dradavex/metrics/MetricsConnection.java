/*
 * Builds metrics endpoint URLs and sends data to them over HTTP for an Android app. A caller can
 * check networkAvailable first. It then builds a URL with getInstallURL or getEventURL, which
 * append the app id and an optional suffix to a fixed host and path. It passes that URL to send,
 * which adds the WebView default user agent when one is available and POSTs a JSON body when one
 * is given. Failures are logged and come back as a null URL or a false result rather than as
 * exceptions.
 */
package com.dradavex.metrics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class MetricsConnection 
{
    private static final String APP_TAG 				= "BBBMetricsSend";

	private static final String METRICS_PROTOCOL 		= "http://";
	private static final String METRICS_SERVER 			= "metrics.example";
	private static final String METRICS_INSTALL_PATH 	= "/v1/install/";
	private static final String METRICS_EVENTS_PATH 	= "/v1/event/";

	protected static boolean networkAvailable(Context context) 
    {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    // A null NetworkInfo means there is no active network, so both checks must pass for the
	    // method to return true.
	    return ((ni != null) && ni.isConnected());
   	}

	protected static URL getInstallURL(String appid, String info)
	{
		URL url = null;
    	try {
    		String sourceUrl = METRICS_PROTOCOL + METRICS_SERVER + METRICS_INSTALL_PATH + appid;
			if (info != null)
				sourceUrl += info;
			url = new URL(sourceUrl);
		} catch (MalformedURLException e) {
			Log.e(APP_TAG, "Invalid URL", e);
		}
		// Returns null when the string is not a valid URL; a null URL passed to send throws inside
		// its try, is logged, and yields false.
		return url;
	}

	protected static URL getEventURL(String appid, String info)
	{
		URL url = null;
    	try {
    		String sourceUrl = METRICS_PROTOCOL + METRICS_SERVER + METRICS_EVENTS_PATH + appid;
			if (info != null)
				sourceUrl += info;
			// Same construction as getInstallURL, but under the event path; a null return must be
			// handled the same way.
			url = new URL(sourceUrl);
		} catch (MalformedURLException e) {
			Log.e(APP_TAG, "Invalid URL", e);
		}
		return url;
	}

	protected static boolean send(Context context, URL url, String postData) 
    {
	    boolean retValue = false;
	    HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			
	        // Set user agent
	        String ua = MetricsConnection.getUserAgent(context);
	        if (ua != null)
	        	con.setRequestProperty("User-Agent", ua);
	        // A body is written only when postData is non-null and non-empty; otherwise the method
	        // is never set, and the request goes out as HttpURLConnection's default GET.
	        if ((postData != null) && !postData.isEmpty()) {
		        con.setDoOutput(true);
		        con.setRequestMethod("POST");
		        con.setRequestProperty("Content-Type", "application/json");
		        OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
		        out.write(postData);
		        out.close();
			}
	        // getResponseCode sends the request if it has not been sent yet; only status 200
	        // counts as success, so even another 2xx status returns false.
	        int status = con.getResponseCode();
	        if (status == HttpURLConnection.HTTP_OK) {
	        	retValue = true;
	        } else {
	        	Log.e(APP_TAG, String.format("Invalid response for metrics send: %d", status));
	        }
		} catch (Exception e) {
			Log.e(APP_TAG, "Error during metrics send", e);
		} finally {
			// closes the streams and the connection, also when a write failed
			if (con != null)
				con.disconnect();
		}
		return retValue;
	}

	protected static String getUserAgent(Context context)
	{
		String retValue = null;
		try {
			@SuppressWarnings("rawtypes")
			Class clz = Class.forName("android.webkit.WebSettings");
			@SuppressWarnings("unchecked")
			Method m = clz.getMethod("getDefaultUserAgent", new Class[]{Context.class});
			if (m == null) {
				throw new Exception();
			}
			// The Class object is passed as the receiver, which Method.invoke ignores for a static
			// method; a missing class or method, or a null result, lands in the catch and yields
			// null, and send then sets no User-Agent header.
			retValue = (String)m.invoke(clz, new Object[]{context});
			if (retValue == null)
				throw new Exception();
		} catch (Exception e) {
			retValue = null;
		}
		return retValue;
	}
}
