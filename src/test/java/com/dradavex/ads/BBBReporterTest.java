/*
 * Checks that reports opened with createSuperReport are completed by the mediator's show and load
 * outcomes and posted to the stub reporting endpoint in batches of ten. One failed show, eight
 * more_games shows and one load of an unknown placement make exactly ten. The batch goes out only
 * after the tenth, in order, with the networks attempted, the one that succeeded and the user id.
 */
package com.dradavex.ads;

import static com.dradavex.ads.AdsTesting.*;
import static org.junit.Assert.*;

import com.dradavex.fatfree.SuckiesActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BBBReporterTest {
	private static List<String> flushes() {
		List<String> found = new ArrayList<String>();
		// Only posts that mention more_games are counted; a batch holding these reports contains
		// that name.
		for (String r : StubServers.requestsTo("/reporting/v2"))
			if (r.contains("more_games"))
				found.add(r);
		return found;
	}

	@Test
	public void reportsAreFinalizedByTheMediatorAndFlushedEveryTen() throws Exception {
		StubServers.start();
		ActivityController<SuckiesActivity> game = start("0");
		BBBReporter.createSuperReport("show", "ads_on_start");
		only("ads_on_start", "AdColony");
		// AdColony has nothing loaded, so this show fails with AdColony as its only attempt and no
		// network succeeding.
		BBBMediator.showPlacement("ads_on_start", "", false);
		for (int i = 0; i < 8; i++) {
			BBBReporter.createSuperReport("show", "more_games");
			BBBMediator.showPlacement("more_games", "", false);
			idle();
		}
		// After nine reports and a pause for any send to happen, none has gone out, as nine is
		// below the batch of ten.
		Thread.sleep(100);
		idle();
		assertEquals(0, flushes().size());
		BBBReporter.createSuperReport("load", "nope");
		BBBMediator.loadPlacement("nope", "");
		for (int i = 0; i < 500 && flushes().isEmpty(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertEquals(1, flushes().size());
		String body = flushes().get(0);
		// The form body's data field holds the reports as a JSON array.
		JSONArray reports = new JSONArray(body.substring(body.indexOf("\ndata=") + 6));
		assertEquals(10, reports.length());
		JSONObject failed = reports.getJSONObject(0);
		assertEquals("show", failed.getString("event"));
		assertEquals("ads_on_start", failed.getString("placement"));
		assertEquals("AdColony", failed.getJSONArray("networksAttempted").getString(0));
		assertEquals("", failed.getString("NetworkSucceeded"));
		assertEquals("0", failed.getString("uaid"));
		// Index 8 is the last more_games show, filled by Chartboost, and index 9 is the failed
		// load of nope.
		assertEquals("Chartboost", reports.getJSONObject(8).getString("NetworkSucceeded"));
		assertEquals("nope", reports.getJSONObject(9).getString("placement"));
		end(game);
	}
}
