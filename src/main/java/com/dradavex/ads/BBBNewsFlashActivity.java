/*
 * Fetches a house-ad URL from the ad server and shows it in a full-screen web view activity,
 * reporting each outcome to BBBMediator. requestHouseAd and showHouseAd post an AsyncAdURLGetter
 * onto the host activity's UI thread. Its background step POSTs the placement, the game parameters
 * and device identifiers. Its post-execute step builds assembledURL from the JSON reply plus a
 * dialog size query. A "preload" request loads the page in a throwaway view and reports a load,
 * while a "show" request starts this activity, whose onCreate loads assembledURL. The static busy,
 * mediatedNetwork and assembledURL are shared by the entry points, the task and the activity.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/////////////////////////////////////////////
// Basic ads activity, shows the HTML content
public class BBBNewsFlashActivity extends Activity implements BBBNewsFlashDelegate
{
    /**
     * Endpoint that is asked, by form POST, for the URL of the ad page.
     */
    private static String baseURL   		= "http://ads.adserver.example/ad";

    /**
     * True from a show request until the ad closes or a fetch fails. While it is true, both static
     * entry points do nothing. BBBNewsFlashView also clears it on a page error.
     */
    public  static boolean busy 		= false;
    
    /**
     * Set by setAndReturnDialogSize to 85% of the host window's visible frame.
     */
    private static int	   dialogWidth 		= 0;
    private static int     dialogHeight 	= 0;
    
    /**
     * The ad page URL last built by onPostExecute. Each fetch empties it first, so it is non-empty
     * only after a fetch has succeeded. showHouseAd with empty game parameters reuses it.
     */
    private static String  assembledURL 		= "";
    /**
     * Network of the latest request. The mediator callbacks here and the reports in
     * BBBNewsFlashView use it.
     */
    public  static BBBNetwork   mediatedNetwork = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("BBBNewsFlash", "onCreate");
		// requestFeature must run before setContentView, which is why the feature is requested
		// first.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.newsflash);

		BBBNewsFlashView wv = (BBBNewsFlashView) this.findViewById(R.id.newsflash_adview);
		wv.setProgressBar((ProgressBar) this.findViewById(R.id.progressBar));
		wv.setDelegate(this);
        
		// Loads the URL that the task prepared before it started this activity.
		wv.loadUrl(assembledURL);

		// Gesture listener
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
        {
			// Only double taps make the detector report the event as handled, so the touch
			// listener swallows them before the web view sees them; other touches pass through.
			@Override
			public boolean onDoubleTap(MotionEvent e)
            {
				return true;
			}
        });
		
		wv.setOnTouchListener(new View.OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
            {
				return gestureDetector.onTouchEvent(event);
			}
        });

		// Close button
		ImageButton btn = (ImageButton) this.findViewById(R.id.close_button);
		btn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				busy = false;
				BBBMediator.dismissed(mediatedNetwork, "");
				BBBNewsFlashActivity.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		busy = false;
		BBBMediator.dismissed(mediatedNetwork, "");
		finish();
	}

	@Override
	public void onPause()
    {
		// finish() on the close paths also leads here with busy already false, so the dismissal is
		// reported once. Leaving the foreground by any other route ends the ad and reports it
		// here.
		if (busy)
			BBBMediator.dismissed(mediatedNetwork, "");
		busy = false;
		finish();
		super.onPause();
	}

	@Override
	public void closeAd()
	{
		Log.d("BBBNewsFlash", "closeAd");
		busy = false;
		BBBMediator.dismissed(mediatedNetwork, "");
		finish();
	}
	
	
	/*********** PUBLIC STATIC METHODS **************/
	
	public static void requestHouseAd(final BBBNetwork network, final String gameParams)
	{
		// Ignored while busy. A preload does not set busy, so preloads can overlap each other.
		if (!busy)
		{
			mediatedNetwork = network;
			// The AsyncTask is created and executed on the UI thread, as AsyncTask requires.
			BBBAds.getActivity().runOnUiThread(new Runnable()
            {
				@Override
				public void run()
				{
					// The third argument selects the preload or show path in onPostExecute and in
					// failure reporting.
					new AsyncAdURLGetter().execute(mediatedNetwork.placement, gameParams, "preload");
				}
	        });
		}
	}

	public static void showHouseAd(final BBBNetwork network, final String gameParams)
	{
		if (!busy)
		{
			mediatedNetwork = network;
			// Non-empty game parameters force a fresh fetch. Empty ones reuse a preloaded
			// assembledURL, and with none the show fails at once.
			if (gameParams.length() > 0)
			{
				// busy is set before the task runs, so a second show call is rejected while the
				// fetch is in flight.
				busy = true;
				BBBAds.getActivity().runOnUiThread(new Runnable()
		        {
					@Override
					public void run()
					{
						new AsyncAdURLGetter().execute(new String[] { mediatedNetwork.placement, gameParams, "show" });
					}
		        });
			}
			else if (assembledURL.length() > 0)
			{
				busy = true;
				// The report is keyed by the URL-encoded ad URL, and any reporting error is
				// ignored.
				try { BBBReporter.getReporter("LoisLane").createReport("show", URLEncoder.encode(assembledURL, "UTF-8")); } catch (Exception ex) {}
				BBBMediator.showSucceeded(mediatedNetwork, "");
				final Intent intent = new Intent(BBBAds.getContext(), BBBNewsFlashActivity.class);
				BBBAds.getActivity().startActivity(intent);
			}
			else
				BBBMediator.showFailed(mediatedNetwork, "");
		}
	}

	/**
	 * Example: a visible frame of 1080x1920 gives 918 and 1632, returned as
	 * "?width=918&height=1632".
	 */
	private static String setAndReturnDialogSize()
	{
		Rect displayRectangle = new Rect();
		Window window = BBBAds.getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		dialogWidth = (int) (displayRectangle.width() * 0.85f);
		dialogHeight = (int) (displayRectangle.height() * 0.85f);
		return "?width=" + dialogWidth + "&height=" + dialogHeight;
	}

	private static class AsyncAdURLGetter extends AsyncTask<String, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(String... params)
		{
			// Emptying first means a failed fetch leaves no stale URL for showHouseAd to reuse.
			assembledURL = "";
			String deviceParams = "";
			
			deviceParams = deviceParams.concat("imei=" + BBBDeviceDataGrabber.getIMEI());
			deviceParams = deviceParams.concat("&androidID=" + BBBDeviceDataGrabber.getAndroidID());
			deviceParams = deviceParams.concat("&androidAdID=" + BBBDeviceDataGrabber.getAndroidAdvertisingID());
			
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection) (new URL(baseURL).openConnection());
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				// params[1] is inserted as is, so it must already be in key=value form. For
				// example, placement "p1" and "level=3" give "placement=p1&level=3&imei=…".
				String postData = "placement=" + params[0] + "&" + params[1] + "&" + deviceParams;
				// Content-Length is the UTF-8 byte count of the body, not its character count.
				connection.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes("UTF-8").length));
				
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.write(postData.getBytes("UTF-8"));
				wr.flush();
				wr.close();
				
				InputStream in = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String serverData = "";
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Lines are rejoined with newlines, which the JSON parser treats as
					// whitespace.
					serverData = serverData.concat(line + "\n");
				}
				
				in.close();
				reader.close();
				
				JSONObject json = new JSONObject(serverData);
				// The mode is tagged onto the reply so that onPostExecute, on the UI thread, knows
				// which path to take.
				json.put("preload", params[2]);
				return json;
			}
			catch (Exception ex)
			{
				// The failure is reported from the background thread, and clearing busy lets new
				// requests through.
				Log.e("BBBNewsFlash", "Something happened when trying to get the ad URL: ", ex);
				busy = false;
				if (params[2].equals("show"))
					BBBMediator.showFailed(mediatedNetwork, "");
				else
					BBBMediator.loadFailed(mediatedNetwork, "");
			}
			finally
			{
				if (connection != null)
					connection.disconnect();
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if (result == null)
				return; // doInBackground has already reported the failure
			try
			{
				// For example, url "u", the size above and additional_data "a=1" give
				// "u?width=918&height=1632&a=1". A missing "url" or "additional_data" throws into
				// the catch below.
				assembledURL = result.getString("url") + setAndReturnDialogSize();
				
				String additional = result.getString("additional_data");
				if (additional.length() > 0)
					assembledURL += "&" + additional;
				
				// Any mode other than "preload" takes the show path.
				boolean isPreload = (result.getString("preload").compareTo("preload") == 0);
				if (!isPreload)
				{
					try { BBBReporter.getReporter("LoisLane").createReport("show", URLEncoder.encode(assembledURL, "UTF-8")); } catch (Exception ex) {}
					BBBMediator.showSucceeded(mediatedNetwork, "");

					final Intent intent = new Intent(BBBAds.getContext(), BBBNewsFlashActivity.class);
					BBBAds.getActivity().startActivity(intent);
				}
				else
				{
					try { BBBReporter.getReporter("LoisLane").createReport("load", URLEncoder.encode(assembledURL, "UTF-8")); } catch (Exception ex) {}
					// The page loads in a detached view that is never shown. Its client callbacks
					// report to the mediator and reporter as the page finishes or fails.
					new BBBNewsFlashView(BBBAds.getContext()).loadUrl(assembledURL);
					BBBMediator.loadSucceeded(mediatedNetwork, "");
				}
			}
			catch (Exception ex)
			{
				Log.e("BBBNewsFlash", "error in post execute: ", ex);
				busy = false;
				// optString gives "" for a missing key, which falls to loadFailed.
				if (result.optString("preload").equals("show"))
					BBBMediator.showFailed(mediatedNetwork, "");
				else
					BBBMediator.loadFailed(mediatedNetwork, "");
			}
		}
	} 
}
