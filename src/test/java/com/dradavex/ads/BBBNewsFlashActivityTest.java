/*
 * Tests the NewsFlash house ad shown through BBBMediator, with StubServers answering its requests.
 * A preloaded show and a direct show each start BBBNewsFlashActivity; the test builds that
 * activity from the started intent, closes it by button, back press, a closead: link or by
 * leaving, and checks for exactly one adDidDismiss each time. Ordinary links open outside the ad,
 * and a stopped server makes loads and shows fail.
 */
package com.dradavex.ads;

import static com.dradavex.ads.AdsTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dradavex.fatfree.SuckiesActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BBBNewsFlashActivityTest {
	private ActivityController<SuckiesActivity> game;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		game = start("0");
	}

	@After
	public void tearDown() throws Exception {
		// busy is static, so it is cleared here and not carried into the next test.
		BBBNewsFlashActivity.busy = false;
		// notPreloadedBackCloseadLinksAndFailedRequest stops the servers partway, so they are
		// started again here.
		StubServers.start();
		end(game);
	}

	/** The house ad activity that the last show started. */
	private static ActivityController<BBBNewsFlashActivity> shown() {
		// getNextStartedActivity takes the intent off the queue, so each call sees the activity of
		// the next show.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BBBNewsFlashActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BBBNewsFlashActivity.class, intent).setup();
	}

	private static String lastAdRequest() {
		List<String> ads = StubServers.requestsTo("/ad");
		return ads.get(ads.size() - 1);
	}

	@Test
	public void preloadShowAndCloseButton() throws Exception {
		BBBMediator.loadPlacement("news_on_start", "");
		await("adDidLoad(news_on_start, NewsFlash, )", 1);
		// The request is a POST to /ad with the placement, mv=2, the lvl=1 given in start, and
		// device ids.
		assertTrue(lastAdRequest(), lastAdRequest().matches("POST /ad\nplacement=news_on_start&mv=2&lvl=1&imei=\\w+&androidID=\\w+&androidAdID=[0-9a-f-]+"));
		BBBMediator.showPlacement("news_on_start", "", true);
		assertEquals(1, count("adDidShow(news_on_start, NewsFlash, )"));
		ActivityController<BBBNewsFlashActivity> ad = shown();
		WebView view = ad.get().findViewById(R.id.newsflash_adview);
		// The WebView loads the news page with the screen width, height and placement as query
		// values.
		assertTrue(shadowOf(view).getLastLoadedUrl().matches(
				"http://ads.adserver.example/newsflash/index.html\\?width=\\d+&height=\\d+&placement=news_on_start"));
		// The close button finishes the activity and clears busy at once; the dismissal is checked
		// once the activity is destroyed.
		ad.get().findViewById(R.id.close_button).performClick();
		assertTrue(ad.get().isFinishing());
		assertFalse(BBBNewsFlashActivity.busy);
		ad.pause().stop().destroy();
		assertEquals(1, count("adDidDismiss(news_on_start, NewsFlash, )"));
	}

	@Test
	public void notPreloadedBackCloseadLinksAndFailedRequest() throws Exception {
		// With NoPreload the show sends its own ad request, which lastAdRequest checks just after.
		BBBMediator.showPlacement("news_button", "NoPreload", false);
		await("adDidShow(news_button, NewsFlash, )", 1);
		assertTrue(lastAdRequest().startsWith("POST /ad\nplacement=news_button&mv=2&lvl=1&"));
		ActivityController<BBBNewsFlashActivity> ad = shown();
		ad.get().onBackPressed();
		assertTrue(ad.get().isFinishing());
		ad.pause().stop().destroy();
		assertEquals(1, count("adDidDismiss(news_button, NewsFlash, )"));

		BBBMediator.showPlacement("news_button", "", false);
		ad = shown();
		WebView view = ad.get().findViewById(R.id.newsflash_adview);
		// An ordinary link is handed on as ACTION_VIEW for another app to open.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.studio.example/game");
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.studio.example/game", link.getDataString());
		// a link that no app opens leaves the ad up
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=none"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		assertFalse(ad.get().isFinishing());
		int dismissed = count("adDidDismiss(news_button, NewsFlash, )");
		// A closead: link closes the ad just as back and the close button do.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "closead:done");
		assertTrue(ad.get().isFinishing());
		ad.pause().stop().destroy();
		assertEquals(dismissed + 1, count("adDidDismiss(news_button, NewsFlash, )"));
		// leaving the app with the ad still up reports its dismissal once
		BBBMediator.showPlacement("news_button", "", false);
		// The activity is destroyed without any close action, as when the user leaves the app.
		shown().pause().stop().destroy();
		assertEquals(dismissed + 2, count("adDidDismiss(news_button, NewsFlash, )"));

		// a failed request moves on (here to all_networks_failed, reported once) and the tries reset
		StubServers.stop();
		BBBMediator.loadPlacement("news_on_start", "");
		await("adDidFail(news_on_start, unknown, all_networks_failed)", 1);
		// a failed show request fails the show
		BBBMediator.showPlacement("news_button", "NoPreload", false);
		// This failure names NewsFlash, unlike the load's failure that names no network.
		await("adDidFail(news_button, NewsFlash, )", 1);
		StubServers.start();
		BBBMediator.loadPlacement("news_on_start", "");
		await("adDidLoad(news_on_start, NewsFlash, )", 1);
		// Exactly two failures: the load after the restart succeeds with no further adDidFail.
		assertEquals(2, count("adDidFail("));
	}
}
