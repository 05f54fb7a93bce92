/*
 * Runs StoreManager inside a Robolectric SuckiesActivity and drives it through the HydraStore
 * singleton, with IabHelper's static purchase answer and inventory scripting what billing returns.
 * Outcomes are read from EngineLog.calls(), which holds the text of each engine callback, and from
 * Robolectric's latest alert dialog. idle() runs the tasks posted to the main looper so callbacks
 * land before each assertion.
 */
package com.dradavex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import com.dradavex.EngineLog;
import com.dradavex.fatfree.SuckiesActivity;
import com.dradavex.hydrastore.HydraStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {
	private ActivityController<SuckiesActivity> game;
	private StoreManager store;
	private HydraStore hydra;

	private void start() {
		game = Robolectric.buildActivity(SuckiesActivity.class).setup();
		store = ReflectionHelpers.getField(game.get(), "mStore");
		hydra = HydraStore.getInstance();
		idle();
	}

	@After
	public void tearDown() {
		// The purchase answer and inventory are static, so they are cleared to keep one test's
		// script out of the next.
		IabHelper.setPurchaseAnswer(null, null);
		IabHelper.setInventory(null);
		game.pause().stop().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String json(String id, String payload) {
		// Builds purchase JSON with productId, developerPayload and a token of "t-" plus the id,
		// the form the validatePurchase calls echo back.
		return "{\"productId\":\"" + id + "\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"t-" + id + "\"}";
	}

	private static IabPurchase purchase(String id, String payload) throws Exception {
		return new IabPurchase("inapp", json(id, payload), "sig-" + id);
	}

	private static List<String> storeCalls() {
		List<String> calls = new ArrayList<String>();
		for (String call : EngineLog.calls()) {
			if (call.startsWith("validatePurchase(") || call.startsWith("purchaseCancelled(")) {
				// Cuts each call at its first comma, or at ')' when it has none, so
				// "validatePurchase(gems, {…}, sig-gems)" and "purchaseCancelled(gems)" become
				// "validatePurchase(gems" and "purchaseCancelled(gems".
				calls.add(call.substring(0, call.indexOf(call.contains(",") ? ',' : ')')));
			}
		}
		return calls;
	}

	private String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void purchaseRequestCancelValidateAndConsume() throws Exception {
		start();
		// Without a payload the request produces no callback.
		hydra.requestPurchase("gems");
		idle();
		assertTrue(storeCalls().isEmpty());
		hydra.setPayload("user1");
		// With a payload but no scripted answer, this request ends in the purchaseCancelled seen
		// below.
		hydra.requestPurchase("gems");
		idle();
		IabHelper.setPurchaseAnswer(new IabResult(0, "paid", "gems"), purchase("gems", "user1"));
		hydra.requestPurchase("gems");
		idle();
		assertTrue(EngineLog.calls().contains("validatePurchase(gems, " + json("gems", "user1") + ", sig-gems)"));
		// Coins is requested while gems is still unconsumed, and the test expects no callback for
		// it until gems is consumed.
		IabHelper.setPurchaseAnswer(new IabResult(0, "paid", "coins"), purchase("coins", "user1"));
		hydra.requestPurchase("coins");
		idle();
		assertEquals(Arrays.asList("purchaseCancelled(gems", "validatePurchase(gems"), storeCalls());
		hydra.consumePurchase("gems");
		idle();
		assertEquals(Arrays.asList("purchaseCancelled(gems", "validatePurchase(gems", "validatePurchase(coins"), storeCalls());
	}

	@Test
	public void purchaseFailuresTakeTheirOwnBranch() throws Exception {
		start();
		hydra.setPayload("user1");
		hydra.requestPurchase("gems");
		// The second request, made before the first has been idled, shows the purchase-failed
		// dialog.
		hydra.requestPurchase("gems");
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(failed);
		assertEquals(game.get().getString(R.string.purchase_failed_title), title(failed));
		idle();
		assertEquals(Arrays.asList("purchaseCancelled(gems"), storeCalls());

		// A failed result with no purchase adds no callback.
		IabHelper.setPurchaseAnswer(new IabResult(6, "error", "gems"), null);
		hydra.requestPurchase("gems");
		idle();
		assertEquals(1, storeCalls().size());

		// The fake service checks that it is asked for this app's package and reports coins and
		// gems as owned, under Play billing's bundle keys.
		store.mHelper.mService = (version, pkg, type, token) -> {
			assertEquals(game.get().getPackageName(), pkg);
			Bundle owned = new Bundle();
			owned.putInt("RESPONSE_CODE", 0);
			owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(json("coins", "u"), json("gems", "u"))));
			owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("sig-coins", "sig-gems")));
			return owned;
		};
		// An already-owned result leads to gems being validated with the data and signature from
		// the service, even though its payload is "u", and no new dialog is shown.
		IabHelper.setPurchaseAnswer(new IabResult(7, "already owned", "gems"), null);
		hydra.requestPurchase("gems");
		idle();
		assertEquals(Arrays.asList("purchaseCancelled(gems", "validatePurchase(gems"), storeCalls());
		assertTrue(EngineLog.calls().contains("validatePurchase(gems, " + json("gems", "u") + ", sig-gems)"));
		assertSame(failed, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unsupportedDialogShownOnce() {
		start();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		store.onIabSetupFinished(new IabResult(3, "billing unavailable", null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.get().getString(R.string.billing_not_supported_title), title(dialog));
		assertEquals(game.get().getString(R.string.billing_not_supported_message), shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		// A fresh StoreManager for the same activity, told billing is unavailable, shows no second
		// dialog: the latest one is still the dismissed one.
		new StoreManager(game.get(), game.get()).onIabSetupFinished(new IabResult(3, "billing unavailable", null));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void restoreChecksPayloadAndValidatesOneAtATime() throws Exception {
		start();
		Inventory owned = new Inventory();
		IabPurchase a = purchase("a", "user1");
		owned.addPurchase(a);
		owned.addPurchase(purchase("b", "other"));
		owned.addPurchase(purchase("c", "user1"));
		IabHelper.setInventory(owned);
		hydra.setPayload("user1");
		// Only a is validated at first; b is skipped because its payload is not user1, and c waits
		// its turn.
		hydra.checkPurchases();
		idle();
		assertEquals(Arrays.asList("validatePurchase(a"), storeCalls());
		// A failed consume of a still moves on to c, at once and without idling.
		store.onConsumeFinished(a, new IabResult(8, "consume failed", "a"));
		assertEquals(Arrays.asList("validatePurchase(a", "validatePurchase(c"), storeCalls());
		hydra.consumePurchase("c");
		idle();
		owned = new Inventory();
		owned.addPurchase(purchase("b", "other"));
		IabHelper.setInventory(owned);
		// With the user check off, b is validated despite its other payload.
		store.setDoUserCheck(false);
		hydra.checkPurchases();
		idle();
		assertEquals(Arrays.asList("validatePurchase(a", "validatePurchase(c", "validatePurchase(b"), storeCalls());
	}
}
