/*
 * Launches TStoreActivity with an intent carrying an app ID, an item name and an item index, with
 * the IAPActivity stub set to answer unpaid or paid. It then checks that the activity finishes and
 * that the engine hears purchaseResponse with that item name and index.
 */
package com.dradavex.fatfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dradavex.EngineLog;
import com.feelingk.iap.IAPActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TStoreActivityTest {
	/**
	 * Sets the stub's answer for one purchase and puts it back to unpaid in finally, so a failure
	 * cannot leak the paid answer.
	 */
	private static void buy(boolean paid) {
		IAPActivity.setAnswerPaid(paid);
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), TStoreActivity.class)
					.putExtra("appID", "OA00001").putExtra("itemName", "gold").putExtra("itemIndex", 2);
			ActivityController<TStoreActivity> store = Robolectric.buildActivity(TStoreActivity.class, intent).setup();
			// Runs queued main-looper work so the stubbed answer is processed before finishing is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(store.get().isFinishing());
			store.pause().stop().destroy();
		} finally {
			IAPActivity.setAnswerPaid(false);
		}
	}

	@Test
	public void purchaseResultReachesEngine() {
		buy(false);
		buy(true);
		// Each buy adds two entries: the first carries the stubbed answer, and the second is false
		// in both runs.
		assertEquals(Arrays.asList("purchaseResponse(false, gold, 2)", "purchaseResponse(false, gold, 2)",
				"purchaseResponse(true, gold, 2)", "purchaseResponse(false, gold, 2)"), EngineLog.calls());
	}
}
