/*
 * Robolectric tests of BBBMediator as the game drives it: each test starts SuckiesActivity with
 * mediation data for user "0" and checks the engine calls logged in reply. They cover loading and
 * showing placements, the percent and priority network picks, a load timeout falling through to
 * the next network, rejection of malformed mediation JSON, and which network hooks the activity
 * lifecycle reaches. Private fields and methods are reached through ReflectionHelpers.
 */
package com.dradavex.ads;

import static com.dradavex.ads.AdsTesting.*;
import static com.dradavex.EngineLog.logs;
import static org.junit.Assert.*;

import com.dradavex.EngineLog;
import com.dradavex.fatfree.SuckiesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BBBMediatorTest {
	private ActivityController<SuckiesActivity> game;

	@Before
	public void setUp() throws Exception {
		// start waits for mediationSucceeded, so every test begins with the built-in placements in
		// place.
		game = start("0");
	}

	@After
	public void tearDown() {
		// game is null when the test tore the activity down itself, as
		// lifecycleAndBackReachOnlyEnabledNetworks does.
		if (game != null)
			end(game);
	}

	@Test
	public void mediationLoadsAndShowsPlacements() throws Exception {
		for (String p : new String[] { "ads_on_start", "news_on_start", "free_stars", "more_games", "news_button" })
			assertTrue(p, BBBMediator.hasPlacement(p));
		BBBMediator.loadPlacement("ads_on_start", "e1");
		await("adDidLoad(ads_on_start, ", 1);
		assertTrue(BBBMediator.isPlacementLoaded("ads_on_start"));
		// The adDidLoad just awaited is the last call logged, in the form name(placement, network,
		// extra), so the second field is the network that filled.
		String net = EngineLog.calls().get(EngineLog.calls().size() - 1).split(", ")[1];
		assertTrue(net, Arrays.asList("AdColony", "Chartboost", "FlurryAds", "AppLovin").contains(net));
		// loading again while loaded: the answer is ignored, and no load timer is left to time out
		BBBMediator.loadPlacement("ads_on_start", "e1");
		idle();
		assertNull(ReflectionHelpers.getField(placement("ads_on_start"), "loadTimeoutTimer"));

		BBBMediator.showPlacement("ads_on_start", "e1", true);
		await("adDidDismiss(ads_on_start, " + net + ", )", 1);
		assertEquals(1, count("adDidShow(ads_on_start, " + net + ", )"));
		assertFalse(BBBMediator.isPlacementLoaded("ads_on_start"));
		// shown once: requireLoad with nothing loaded shows nothing
		BBBMediator.showPlacement("ads_on_start", "e2", true);
		assertEquals(1, count("adDidFail(ads_on_start, unknown, "));
		assertEquals(1, count("adDidShow("));

		assertFalse(BBBMediator.hasPlacement("nope"));
		assertFalse(BBBMediator.isPlacementLoaded("nope"));
		BBBMediator.loadPlacement("nope", "");
		BBBMediator.showPlacement("nope", "", false);
		// An unknown name fails both the load and the show with placement_not_found, once each.
		assertEquals(2, count("adDidFail(nope, unknown, placement_not_found)"));
	}

	@Test
	public void percentPicksByRankAmongUntriedAndPriorityTakesFirstUntried() {
		List<BBBNetwork> ns = new ArrayList<BBBNetwork>();
		for (int rank : new int[] { 60, 30, 10 }) {
			BBBNetwork n = new BBBNetwork();
			n.init("N" + rank, "p", rank, "", "INTERSTITIAL");
			ns.add(n);
		}
		// 3000 percent picks over ranks 60, 30 and 10 should split near 1800, 900 and 300; the
		// tolerance of 150 absorbs the random spread.
		int[] hits = picks(ns);
		assertEquals(1800, hits[0], 150);
		assertEquals(900, hits[1], 150);
		ns.get(0).loadAttempted = true;
		// With N60 tried, ranks 30 and 10 share the picks: 30 of 40 times 3000 is 2250, and N60
		// gets none.
		hits = picks(ns);
		assertEquals(0, hits[0]);
		assertEquals(2250, hits[1], 150);
		// priority returns the first untried network in list order, here N30.
		assertSame(ns.get(1), next(ns, "priority"));
		ns.get(1).loadAttempted = ns.get(2).loadAttempted = true;
		assertNull(next(ns, "percent"));
		assertNull(next(ns, "priority"));
	}

	private static int[] picks(List<BBBNetwork> ns) {
		int[] hits = new int[ns.size()];
		for (int i = 0; i < 3000; i++)
			hits[ns.indexOf(next(ns, "percent"))]++;
		return hits;
	}

	private static BBBNetwork next(List<BBBNetwork> ns, String rankType) {
		return ReflectionHelpers.callStaticMethod(BBBMediator.class, "getNextNetwork",
				ClassParameter.from(List.class, ns), ClassParameter.from(String.class, rankType));
	}

	@Test
	public void loadTimeoutMovesToNextRankAndLateAnswersAreIgnored() throws Exception {
		// The feed lists AppLovin (rank 10) before Tapjoy (rank 90); Tapjoy coming first below
		// shows the placement keeps its networks highest rank first.
		assertTrue(json("{\"uaid\":0,\"mediationid\":0,\"mediation\":[{\"placement\":\"slow\",\"type\":\"priority\",\"networks\":["
				+ "{\"name\":\"AppLovin\",\"rank\":10},{\"name\":\"Tapjoy\",\"rank\":90,\"type\":\"list\"}]}]}"));
		BBBNetwork tapjoy = nets("slow").get(0);
		assertEquals("Tapjoy", tapjoy.name);
		// a Tapjoy list load never answers: wait for the timeout, the main looper not running
		BBBMediator.loadPlacement("slow", "");
		// Up to 800 polls of 10 ms, about 8 s, for the load to be marked tried, without idling the
		// looper.
		for (int i = 0; i < 800 && !tapjoy.loadAttempted; i++)
			Thread.sleep(10);
		assertTrue(tapjoy.loadAttempted);
		// Answers from Tapjoy after its timeout must not count: the only load reported is
		// AppLovin's.
		BBBMediator.loadFailed(tapjoy, "late");
		BBBMediator.loadSucceeded(tapjoy, "late");
		await("adDidLoad(slow, ", 1);
		assertEquals(1, count("adDidLoad(slow, AppLovin, )"));
		// the next network was asked once
		assertEquals(1, Collections.frequency(logs("BBBAppLovin"), "requestInterstitialAd"));
	}

	@Test
	public void malformedMediationJsonLeavesNoPlacements() {
		// Placement b has no type or networks, which rejects the whole feed: a is not added and
		// the built-in placements are gone too.
		assertFalse(json("{\"uaid\":0,\"mediationid\":0,\"mediation\":[{\"placement\":\"a\",\"type\":\"percent\",\"networks\":[]},"
				+ "{\"placement\":\"b\"}]}"));
		assertFalse(BBBMediator.hasPlacement("a"));
		assertFalse(BBBMediator.hasPlacement("ads_on_start"));
	}

	@Test
	public void lifecycleAndBackReachOnlyEnabledNetworks() {
		// The activity is torn down here rather than in tearDown, so each network's hook log
		// covers the whole lifecycle including the back press.
		game.get().onBackPressed();
		game.pause().stop().destroy();
		game = null;
		// Each network logs only the hooks it receives: Chartboost all seven, AdColony create,
		// resume and pause, Tapjoy resume, pause and destroy, NewsFlash only create.
		assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onBackPressed", "onPause", "onStop", "onDestroy"),
				hooks("BBBChartboost"));
		assertEquals(Arrays.asList("onCreate", "onResume", "onPause"), hooks("BBBAdColony"));
		assertEquals(Arrays.asList("onResume", "onPause", "onDestroy"), hooks("BBBTapjoy"));
		assertEquals(Arrays.asList("onCreate"), hooks("BBBNewsFlash"));
		for (String msg : logs("BBBMediator"))
			assertFalse(msg, msg.startsWith("failed calling"));
	}

	private static List<String> hooks(String tag) {
		List<String> hooks = new ArrayList<String>();
		for (String msg : logs(tag))
			if (msg.matches("on[A-Z]\\w*"))
				hooks.add(msg);
		return hooks;
	}
}
