/*
 * Collects ad events as JSON reports per named reporter and sends them in batches to a reporting
 * endpoint. getReporter finds or creates a reporter in a static registry. createReport opens a
 * report keyed by placement, and addAttemptedNetwork adds network names to it. finalizeReport
 * moves the report to the finished list, and once that list reaches cacheSize the batch goes out
 * as one form POST from AsyncReporter. onCreate empties the registry and onDestroy flushes every
 * reporter.
 */
package com.dradavex.ads;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBBReporter
{
	private static final String LOG_TAG = "BBBReporter";
	/**
	 * Static, so setMaxEventCacheSize on any reporter changes the threshold for all of them.
	 */
	private static       int    cacheSize = 10; // flush once this many reports are finished
	
	private static final String baseURL = "http://ads.adserver.example/reporting/v2";
	
	/**
	 * Registry searched by getReporter. Clearing it in onCreate means reports held by the cleared
	 * reporters are no longer flushed.
	 */
	private static List<BBBReporter> reporters_ = new ArrayList<BBBReporter>();

    private List<JSONObject> openReports = null;
	private List<JSONObject> finishedReports = null;

	private String name;
	/**
	 * Per-reporter endpoint, defaulting to baseURL and changed by setUrl.
	 */
	private String url;
	
	public BBBReporter(String reporterName)
	{
		Log.d(LOG_TAG, "Create reporter: " + reporterName);
		name = reporterName;
		url = baseURL;
		openReports = new ArrayList<JSONObject>();
		finishedReports = new ArrayList<JSONObject>();
	}
	
	// Static methods
	public static BBBReporter getReporter(String reporterName)
	{
		// Names match ignoring case, so "loislane" returns the same reporter as "LoisLane".
		for (BBBReporter r : reporters_)
			if (r.name.equalsIgnoreCase(reporterName))
			{
				Log.d(LOG_TAG, "Found reporter: " + reporterName);
				return r;
			}
		
		BBBReporter newReporter = new BBBReporter(reporterName);
		reporters_.add(newReporter);
		return newReporter;
	}
	
	public static void createSuperReport(String eventName, String placement)
	{
		// Super reports all go to the shared "ClarkKent" reporter.
		getReporter("ClarkKent").createReport(eventName, placement);
	}
	
	public static void flushAllEvents()
	{
		for (BBBReporter r : reporters_)
			r.flushEventCache();
	}
	
	// Public methods
	public void setUrl(String reportingURL)
	{
		url = reportingURL;
	}
	
	public void setMaxEventCacheSize(int size)
	{
		cacheSize = size;
	}
	
	public void createReport(String eventName, String placement)
	{
		Log.d(LOG_TAG, "" + name + ": createReport: " + eventName + " for placement: " + placement);
		// Only one open report exists per placement. A repeat create is ignored until that report
		// is finalized, so the first event name stays.
		if (findReportByPlacement(placement) != null)
			return;
		
		Log.d(LOG_TAG, "created!");
		JSONObject newReport = new JSONObject();
		try { 
			newReport.put("event", eventName);
			newReport.put("placement", placement);
			newReport.put("uaid", BBBMediator.uaID);
			newReport.put("mediationid", BBBMediator.mediationID);
			// Seconds since the epoch.
			newReport.put("timestamp", System.currentTimeMillis() / 1000L);
			newReport.put("networksAttempted", new JSONArray());
			openReports.add(newReport);
		} catch (JSONException ex) { Log.d(LOG_TAG, "something happened while trying to create a report: " + ex.toString()); }
	}
	
	public void addAttemptedNetwork(String placement, String network)
	{
		Log.d(LOG_TAG, "" + name + ": addAttemptedNetwork: " + network + " for placement: " + placement);
		// With no open report for the placement, the lookup is null and the exception is caught
		// and logged, so nothing is recorded.
		JSONObject currentReport = findReportByPlacement(placement);
		try { currentReport.getJSONArray("networksAttempted").put(network); }
		catch (Exception ex) { Log.d(LOG_TAG, "failed to add a network to the list of attempts: " + ex.toString()); }
	}
	
	public void finalizeReport(String placement, String network)
	{
		// A null network is stored as an empty string.
		if (network == null)
			network = "";
		Log.d(LOG_TAG, "" + name + ": finalizeReport with placement: " + placement + " and network: " + network);
		JSONObject currentReport = findReportByPlacement(placement);
		try
		{
			Log.d(LOG_TAG, "size of open reports: " + openReports.size());
			// With no open report, the put throws and the catch leaves both lists unchanged. With
			// cacheSize 10, the tenth finalized report triggers a flush.
			openReports.remove(currentReport);
			currentReport.put("NetworkSucceeded", network);
			Log.d(LOG_TAG, "size of open reports after: " + openReports.size());
			finishedReports.add(currentReport);
			if (finishedReports.size() >= cacheSize)
				flushEventCache();
		}
		catch (Exception ex) { Log.d(LOG_TAG, "failed trying to finalize a report: " + ex.toString()); }
	}
	
	public void flushEventCache()
	{
		// The pending reports are copied and then cleared, so only this snapshot is sent and later
		// reports wait for the next flush.
		final List<JSONObject> listToFlush = new ArrayList<JSONObject>(finishedReports);
		Log.d(LOG_TAG, "" + name + ": flushing event cache, size: " + finishedReports.size());
		// don't flush any new reports that end between here and the async task
		finishedReports.clear();
		// The task starts on the host activity's UI thread, so BBBAds must have an activity.
		BBBAds.getActivity().runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{
				new AsyncReporter().execute(listToFlush);
			}
        });
	}
	
	// Private methods
	private class AsyncReporter extends AsyncTask<List<JSONObject>, Void, Void>
	{
		@Override
		protected Void doInBackground(List<JSONObject>... eventList)
		{
			HttpURLConnection connection = null;
			try
			{
				JSONArray jsonArray = new JSONArray();
				for (JSONObject m : eventList[0])
					jsonArray.put(m);
				
				connection = (HttpURLConnection) (new URL(url).openConnection());
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				// The body is "data=" followed by the JSON array text, with no URL encoding.
				String postData = "data=" + jsonArray.toString();
				Log.d(LOG_TAG, "here's the flushed data: " + postData);
				connection.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes("UTF-8").length));
				
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.write(postData.getBytes("UTF-8"));
				wr.flush();
				wr.close();
				
				// The response stream is opened to complete the request, but its body is not read.
				// On any exception the batch is logged and not kept for another try.
				InputStream in = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				in.close();
				reader.close();
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "Something happened when trying to report ads to the server: ", ex);
			}
			// Disconnect runs after both success and a caught exception.
			if (connection != null)
				connection.disconnect();
			return null;
		}		
	}
	
	/**
	 * Linear scan returning the first open report with an equal placement, or null. A
	 * JSONException ends the scan with null.
	 */
	private JSONObject findReportByPlacement(String placement)
	{
		try
		{
			for (JSONObject j : openReports)
				if (j.getString("placement").equals(placement))
					return j;
		}
		catch (JSONException ex) { Log.d(LOG_TAG, "these are not the reports you are looking for: " + ex.toString()); }
		return null;
	}
	
	public static void onCreate()
	{
		Log.d(LOG_TAG, "onCreate");
		reporters_.clear();
	}
	
	public static void onDestroy()
	{
		Log.d(LOG_TAG, "onDestroy");
		flushAllEvents();
	}
}
