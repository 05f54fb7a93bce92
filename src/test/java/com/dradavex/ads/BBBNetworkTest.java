/*
 * Drives each ad network through BBBMediator one at a time: only marks every other network of
 * ads_on_start as tried, so the next load picks the one under test, and the engine call log shows
 * it loaded, showed and dismissed. Networks that need a fresh load per show are shown again
 * without one and must fail. Flurry's error path, Chartboost's more-apps and Tapjoy's offer wall,
 * points, placement loads and actions get extra checks.
 */
package com.dradavex.ads;

import static com.dradavex.ads.AdsTesting.*;
import static com.dradavex.EngineLog.logs;
import static org.junit.Assert.*;

import com.dradavex.fatfree.SuckiesActivity;
import com.flurry.android.ads.FlurryAdErrorType;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The ad networks as the mediator drives them. */
@RunWith(RobolectricTestRunner.class)
public class BBBNetworkTest {
	private ActivityController<SuckiesActivity> game;

	@After
	public void tearDown() {
		// Every test calls start first, so the activity torn down here is the one that test built.
		end(game);
	}

	/** Loads and shows ads_on_start through the one network; then, if it needs a load per show, shows again without one. */
	private void loadShowAndShowAgain(String net, boolean againFails) throws Exception {
		game = start("0");
		// Loading marks a network tried, so only is called again before the second show below.
		only("ads_on_start", net);
		BBBMediator.loadPlacement("ads_on_start", "");
		await("adDidLoad(ads_on_start, " + net + ", )", 1);
		BBBMediator.showPlacement("ads_on_start", "", true);
		await("adDidDismiss(ads_on_start, " + net + ", )", 1);
		assertEquals(1, count("adDidShow(ads_on_start, " + net + ", )"));
		// Chartboost passes false, so its second show is not checked.
		if (!againFails)
			return;
		only("ads_on_start", net);
		BBBMediator.showPlacement("ads_on_start", "", false);
		// The failure names the network picked, where a placement with no network to pick reports
		// unknown.
		assertEquals(1, count("adDidFail(ads_on_start, " + net + ", )"));
	}

	@Test
	public void adColony() throws Exception {
		loadShowAndShowAgain("AdColony", true);
	}

	@Test
	public void flurry() throws Exception {
		loadShowAndShowAgain("FlurryAds", true);
		// an error destroys the interstitial; the next load still fills
		only("ads_on_start", "FlurryAds");
		for (BBBNetwork n : nets("ads_on_start"))
			if (n instanceof BBBFlurryAds)
				((BBBFlurryAds) n).onError(null, FlurryAdErrorType.FETCH, 1);
		only("ads_on_start", "FlurryAds");
		BBBMediator.loadPlacement("ads_on_start", "");
		// The count is 2 because the first adDidLoad from loadShowAndShowAgain is still in the
		// log.
		await("adDidLoad(ads_on_start, FlurryAds, )", 2);
	}

	@Test
	public void appLovin() throws Exception {
		loadShowAndShowAgain("AppLovin", true);
	}

	@Test
	public void chartboostInterstitialAndMoreApps() throws Exception {
		loadShowAndShowAgain("Chartboost", false);
		BBBMediator.showPlacement("more_games", "", false);
		await("adDidShow(more_games, Chartboost, )", 1);
		assertTrue(logs("BBBChartboost").contains("mChartboostDelegate didShowMoreApps"));
		// its close is reported once: on dismiss, not again on close
		await("adDidDismiss(more_games, Chartboost, )", 1);
	}

	@Test
	public void tapjoyUserOfferWallEventsPointsAndActions() throws Exception {
		TapjoyLog.enableLogging(true);
		try {
			game = start("player7");
			// start passes the user id on to Tapjoy's connect instance.
			assertEquals("player7", TapjoyConnect.getTapjoyConnectInstance().getUserID());
			BBBMediator.showPlacement("free_stars", "", false);
			await("adDidDismiss(free_stars, Tapjoy, )", 1);
			assertEquals(1, count("adDidShow(free_stars, Tapjoy, )"));
			// with a user id, neither the connect nor a closed view polls the points
			assertEquals(0, count("sendTapjoyPoints("));
			BBBMediator.getTapjoyPoints();
			// Asking explicitly sends the points once; this user has 0.
			await("sendTapjoyPoints(0)", 1);

			assertTrue(json("{\"uaid\":0,\"mediationid\":0,\"mediation\":[{\"placement\":\"tj\",\"type\":\"percent\",\"networks\":["
					+ "{\"name\":\"Tapjoy\",\"rank\":100}]}]}"));
			BBBMediator.loadPlacement("tj", "");
			// Tapjoy puts the placement name, tj, in the load's third field, where the other
			// networks leave it empty.
			await("adDidLoad(tj, Tapjoy, tj)", 1);
			BBBMediator.showPlacement("tj", "", true);
			await("adDidDismiss(tj, Tapjoy, )", 1);
			assertEquals(1, count("adDidShow(tj, Tapjoy, )"));

			BBBMediator.completeAction("Tapjoy", "level_done");
			assertTrue(logs("TapjoyConnect").contains("actionComplete level_done"));
		} finally {
			TapjoyLog.enableLogging(false);
			// The user id is static on both sides, so it is reset here and the later tests that
			// start with user "0" do not inherit player7.
			ReflectionHelpers.setStaticField(BBBTapjoy.class, "mUserID", null);
			TapjoyConnect.getTapjoyConnectInstance().setUserID(null);
		}
	}
}
