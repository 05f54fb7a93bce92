/*
 * Exercises the HydraNetwork singleton's Tapjoy, Playhaven and web-view ad calls with a set-up
 * SuckiesActivity. It checks that calls before init do nothing, that a second init is ignored, and
 * that results reach the engine only when the GL thread runs them. Engine calls are read from
 * EngineLog and handler output from log tags, and settle() flushes the main looper and then the GL
 * queue so both can be asserted. Each opened BBBWebView controller is kept so end() can tear them
 * down before the game.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradavex.EngineLog;
import com.dradavex.fatfree.SuckiesActivity;
import com.playhaven.src.common.PHConstants;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyViewNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HydraNetworkTest {
	private ActivityController<SuckiesActivity> game;
	private SuckiesActivity activity;
	private HydraNetwork network;
	private GLSurfaceView view;
	/**
	 * Filled by openWebView; end() walks it to tear each web view down.
	 */
	private final List<ActivityController<BBBWebView>> webViews = new ArrayList<ActivityController<BBBWebView>>();

	@Before
	public void start() {
		game = Robolectric.buildActivity(SuckiesActivity.class).setup();
		activity = game.get();
		network = HydraNetwork.getInstance();
		view = ReflectionHelpers.getField(activity, "mView");
	}

	@After
	public void end() {
		for (ActivityController<BBBWebView> web : webViews) {
			web.pause().stop().destroy();
		}
		game.pause().stop().destroy();
	}

	// Runs the main looper, then waits until the GL thread has run all it was given.
	private void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		final CountDownLatch done = new CountDownLatch(1);
		// Runs only after everything queued earlier, since the GL queue runs events in order.
		view.queueEvent(new Runnable() { public void run() { done.countDown(); }});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	private static int count(String tag, String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			n += item.msg.contains(text) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void tapjoyPointsFeaturedAppAndOfferWall() throws Exception {
		network.showTapjoyOffer();
		network.showTapjoyOfferList();
		network.updateTapjoyPoints();
		settle();
		// Before init, showing offers or updating points logs nothing and sends the engine
		// nothing.
		assertEquals(0, ShadowLog.getLogsForTag("TapjoyHandler").size());
		assertEquals(0, count("engine", "gotTapjoyPoints"));

		final CountDownLatch glFree = new CountDownLatch(1);
		// Holds the GL thread so the points result can be seen waiting for it.
		view.queueEvent(new Runnable() { public void run() {
			try { glFree.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
		}});
		network.initTapjoy("tj-app", "tj-secret");
		network.initTapjoy("tj-app2", "tj-secret2");
		shadowOf(Looper.getMainLooper()).idle();
		// The second init is ignored: only one points update is logged.
		assertEquals(1, count("TapjoyHandler", "getUpdatePoints: Points:0"));
		// The points are in, but they stay off the engine while the GL thread is held.
		assertEquals(0, count("engine", "gotTapjoyPoints"));
		glFree.countDown();
		settle();
		// Once the GL thread runs, the engine gets the points exactly once.
		assertEquals(Collections.singletonList("gotTapjoyPoints(0)"), calls("gotTapjoyPoints"));

		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		// The original notifier is saved so finally can restore it on the shared singleton.
		TapjoyViewNotifier before = ReflectionHelpers.getField(tapjoy, "mViewNotifier");
		final List<String> views = new ArrayList<String>();
		tapjoy.setTapjoyViewNotifier(new TapjoyViewNotifier() {
			public void viewWillOpen(int type) { }
			public void viewDidOpen(int type) { views.add("open " + type); }
			public void viewWillClose(int type) { }
			public void viewDidClose(int type) { views.add("close " + type); }
		});
		try {
			network.showTapjoyOffer();
			settle();
			assertEquals(1, count("TapjoyHandler", "getFeaturedAppResponse: Featured App"));
			network.showTapjoyOfferList();
			settle();
			// The featured app opens and closes as view type 1, then the offer wall as type 0.
			assertEquals("[open 1, close 1, open 0, close 0]", views.toString());
		} finally {
			tapjoy.setTapjoyViewNotifier(before);
		}
	}

	private static List<String> calls(String prefix) {
		List<String> found = new ArrayList<String>();
		for (String call : EngineLog.calls()) {
			if (call.startsWith(prefix)) {
				found.add(call);
			}
		}
		return found;
	}

	@Test
	public void playhaven() throws Exception {
		assertFalse(network.hasPlayhaven());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// This id value leaves hasPlayhaven false, as it is by default, while the next one makes
		// it true.
		assertFalse(network.hasPlayhaven());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3a1f0c9d2b7e4f60");
		assertTrue(network.hasPlayhaven());

		network.showPlayhaven();
		network.showPlayhavenList();
		settle();
		// Before init the show calls produce no handler log.
		assertEquals(0, ShadowLog.getLogsForTag("PlayhavenHandler").size());

		network.initPlayhaven("ph-token", "ph-secret");
		network.initPlayhaven("ph-token2", "ph-secret2");
		// The second init leaves the first token in place.
		assertEquals("ph-token", ReflectionHelpers.getStaticField(PHConstants.class, "mToken"));
		network.showPlayhaven();
		network.showPlayhavenList();
		settle();
		// Each of the two requests succeeds, displays content and is dismissed.
		assertEquals(2, count("PlayhavenHandler", "requestSucceeded"));
		assertEquals(2, count("PlayhavenHandler", "didDisplayContent"));
		assertEquals(2, count("PlayhavenHandler", "User dismissed request"));
	}

	/**
	 * Runs the given show action, builds the BBBWebView from the intent it started, and checks the
	 * URL loaded into its private webview_; the controller is kept so end() can close it.
	 */
	private BBBWebView openWebView(Runnable show, String url) {
		show.run();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BBBWebView.class.getName(), intent.getComponent().getClassName());
		webViews.add(Robolectric.buildActivity(BBBWebView.class, intent).setup());
		BBBWebView web = webViews.get(webViews.size() - 1).get();
		WebView page = ReflectionHelpers.getField(web, "webview_");
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		return web;
	}

	@Test
	public void webViewAds() throws Exception {
		String games = "http://www.studio.example/ads/game_list_android/index.html";
		BBBWebView web = openWebView(new Runnable() { public void run() { network.showBBBMoreGames(); }}, games);
		WebView page = ReflectionHelpers.getField(web, "webview_");
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageFinished(page, games);
		// Page finished and load error reach the engine as webviewDidLoad and webviewDidFail.
		client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host", games);
		// An ordinary link is handled by opening it in a browser intent rather than in the view.
		assertTrue(client.shouldOverrideUrlLoading(page, "http://www.studio.example/games/moon-miner"));
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.studio.example/games/moon-miner", browser.getDataString());
		assertEquals(Arrays.asList("webviewDidLoad()", "webviewDidFail()"), calls("webview"));
		// a link that no app opens leaves the view up
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checking on, an intent that nothing resolves throws when started, as on a
		// device.
		assertTrue(client.shouldOverrideUrlLoading(page, "market://details?id=none"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		assertFalse(web.isFinishing());
		// the close link is not loaded
		assertTrue(client.shouldOverrideUrlLoading(page, "CloseAd://close"));
		// Closing reports webviewDidDismiss after the two earlier calls.
		assertTrue(web.isFinishing());
		assertEquals(Arrays.asList("webviewDidLoad()", "webviewDidFail()", "webviewDidDismiss()"), calls("webview"));

		final String ad = "http://ads.studio.example/house/ad1.html";
		web = openWebView(new Runnable() { public void run() { network.showHouseAd(ad); }}, ad);
		// Back finishes the house ad view and counts as a second dismiss.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
		assertEquals(2, calls("webviewDidDismiss").size());
	}
}
