/*
 * Checks HydraGame's device and app helpers on a set-up SuckiesActivity: hashing, locale, paths,
 * connectivity, screen DPI, SIM state, the stored UUID, web and email intents, the soft keyboard
 * and the get-more-games cover flow. start() builds the activity before each test and takes the
 * renderer's private mLib by reflection, and end() tears it down. logged() searches the libsuckies
 * log tag for messages the helpers write.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.dradavex.ama.CoverFlow;
import com.dradavex.ama.CoverFlowExample;
import com.dradavex.fatfree.SuckiesActivity;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HydraGameTest {
	private ActivityController<SuckiesActivity> game;
	private SuckiesActivity activity;
	private HydraGame lib;

	@Before
	public void start() {
		game = Robolectric.buildActivity(SuckiesActivity.class).setup();
		activity = game.get();
		lib = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mRenderer"), "mLib");
	}

	@After
	public void end() {
		game.pause().stop().destroy();
	}

	private boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libsuckies")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void deviceAndAppQueries() {
		// Fixed lowercase hex digests for two short inputs keep the hashing and the hex formatting
		// from drifting.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", HydraGame.md5(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", HydraGame.md5("a"));
		// Under the default test locale the language comes back as a three-letter code.
		assertEquals("eng", lib.GetCurrentLocaleLang());
		assertEquals(activity.getFilesDir().getAbsolutePath(), lib.GetFilePath());
		assertTrue(lib.checkInternetConnection());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network the check fails.
		assertFalse(lib.checkInternetConnection());
		assertEquals(activity.getApplicationInfo().sourceDir, lib.getApkPath());
		assertEquals("com.dradavex.fatfree", lib.getPackage());
		assertEquals("1.0", lib.getVersion());
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), lib.getYear());
		assertEquals(Surface.ROTATION_0, lib.getScreenOrientation());
		assertFalse(HydraGame.isXperiaPlay());
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		float xdpi = metrics.xdpi, ydpi = metrics.ydpi;
		// getScreenDPI gives the larger of the two densities: 240 and 160 give 240, and 240 and
		// 320 give 320.
		metrics.xdpi = 240;
		metrics.ydpi = 160;
		assertEquals(240f, lib.getScreenDPI(), 0);
		metrics.ydpi = 320;
		assertEquals(320f, lib.getScreenDPI(), 0);
		// The metrics object belongs to the shared resources, so the original values are put back.
		metrics.xdpi = xdpi;
		metrics.ydpi = ydpi;
		lib.printHeapInfo();
		lib.logFlurryEvent("level_won");
		// Flurry events are only logged, with extra arguments joined to the name by colons.
		lib.logFlurryEvent("level_won", "suckies", "1-1");
		assertTrue(logged("*** Total Heap: "));
		assertTrue(logged("Flurry Event (ignored): level_won"));
		assertTrue(logged("Flurry Event (ignored): level_won:suckies:1-1"));
	}

	@Test
	public void createParentDirs() {
		File file = new File(activity.getFilesDir(), "saves/slot1/game.dat");
		// Missing parent directories are made; a second file in the now existing directory still
		// gives true.
		assertTrue(lib.createParentDirs(file.getPath()));
		assertTrue(file.getParentFile().isDirectory());
		assertTrue(lib.createParentDirs(new File(file.getParentFile(), "other.dat").getPath()));
	}

	@Test
	public void simStates() {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		int[] states = { TelephonyManager.SIM_STATE_READY, TelephonyManager.SIM_STATE_ABSENT, TelephonyManager.SIM_STATE_PIN_REQUIRED,
				TelephonyManager.SIM_STATE_PUK_REQUIRED, TelephonyManager.SIM_STATE_NETWORK_LOCKED, TelephonyManager.SIM_STATE_UNKNOWN };
		for (int type : new int[] { TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.PHONE_TYPE_CDMA, TelephonyManager.PHONE_TYPE_NONE }) {
			phone.setPhoneType(type);
			for (int state : states) {
				phone.setSimState(state);
				// Only a GSM or CDMA phone with a ready SIM counts; all 18 combinations of three
				// types and six states are checked.
				boolean valid = type != TelephonyManager.PHONE_TYPE_NONE && state == TelephonyManager.SIM_STATE_READY;
				assertEquals("type " + type + " state " + state, valid, lib.isValidSimPhone());
			}
		}
	}

	@Test
	public void uuidIsKeptPerInstall() {
		// The UUID is kept in the device_id preferences, so clearing them is what forces a new
		// one.
		String first = lib.getUUID();
		assertEquals(first, lib.getUUID());
		activity.getSharedPreferences("device_id", Context.MODE_PRIVATE).edit().clear().commit();
		assertNotEquals(first, lib.getUUID());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		activity.getSharedPreferences("device_id", Context.MODE_PRIVATE).edit().clear().commit();
		// With this id set, the results after each clear still differ, so the UUID is not taken
		// from this id.
		String rejected = lib.getUUID();
		activity.getSharedPreferences("device_id", Context.MODE_PRIVATE).edit().clear().commit();
		assertNotEquals(rejected, lib.getUUID());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3a1f0c9d2b7e4f60");
		activity.getSharedPreferences("device_id", Context.MODE_PRIVATE).edit().clear().commit();
		// With this id set, clearing gives the same value again, so here the UUID follows from the
		// id.
		String device = lib.getUUID();
		activity.getSharedPreferences("device_id", Context.MODE_PRIVATE).edit().clear().commit();
		assertEquals(device, lib.getUUID());
		assertEquals(device, lib.getUUID());
	}

	@Test
	public void webPageEmailAndKeyboard() {
		lib.launchWebPage("http://www.studio.example/news");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.studio.example/news", web.getDataString());

		lib.sendEmail("help@studio.example", "Hi", "Body text");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email intent travels inside the chooser as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("help@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body text", mail.getStringExtra(Intent.EXTRA_TEXT));

		InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// showKeyboard reports true both when showing and when hiding.
		assertTrue(lib.showKeyboard(true));
		assertTrue(shadowOf(im).isSoftInputVisible());
		assertTrue(lib.showKeyboard(false));
		assertFalse(shadowOf(im).isSoftInputVisible());
	}

	@Test
	public void getMoreGamesShowsOneCoverPerEntry() {
		lib.launchAmaGMG();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CoverFlowExample.class.getName(), intent.getComponent().getClassName());
		// A second opening reads gmg.txt again into the same lists: its repeats must be dropped,
		// as must an image listed without its text and URL. A third opens in the fourth rotation.
		for (int run = 0; run < 3; run++) {
			if (run == 1)
				CoverFlowExample.images.add("tinytanks.png");
			if (run == 2)
				shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
			ActivityController<CoverFlowExample> screen = Robolectric.buildActivity(CoverFlowExample.class, intent).setup();
			CoverFlow flow = (CoverFlow) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
			// Each run must show exactly three covers, whatever the repeats or the stray image.
			assertEquals(3, flow.getAdapter().getCount());
			View[] covers = new View[3];
			for (int i = 0; i < 3; i++) {
				// A null convert view must still yield a distinct view with an image for each
				// position.
				covers[i] = flow.getAdapter().getView(i, null, flow);
				assertNotNull(((ImageView) covers[i]).getDrawable());
				for (int j = 0; j < i; j++) {
					assertNotSame(covers[j], covers[i]);
				}
			}
			// dark gmg background (no BACKGROUND line: #000000); a tapped cover opens its entry's page
			assertEquals(Color.BLACK, ((ColorDrawable) flow.getBackground()).getColor());
			flow.performItemClick(covers[1], 1, 1);
			Intent page = shadowOf(screen.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals("https://www.studio.example/games/moon-miner", page.getDataString());
			screen.pause().stop().destroy();
		}
	}
}
