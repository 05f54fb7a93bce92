package com.dradavex.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradavex.EngineLog;
import com.dradavex.fatfree.SuckiesActivity;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Steps shared by the ad tests: the game started with fresh (built-in) mediation data. */
final class AdsTesting {
	static ActivityController<SuckiesActivity> start(String user) throws InterruptedException {
		// setup() takes the activity through create, start and resume.
		ActivityController<SuckiesActivity> game = Robolectric.buildActivity(SuckiesActivity.class).setup();
		// The lvl=1 given here ends up in the house ad requests, as the news flash tests check.
		BBBMediator.getMediationData(user, "lvl=1", true);
		// Exactly one mediationSucceeded, or the assert in await fails.
		await("mediationSucceeded()", 1);
		return game;
	}

	static void end(ActivityController<SuckiesActivity> game) {
		game.pause().stop().destroy();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int count(String prefix) {
		int n = 0;
		for (String c : EngineLog.calls())
			if (c.startsWith(prefix))
				n++;
		return n;
	}

	/** Idles the main looper until the engine got n calls with the prefix (10 s at most). */
	static void await(String prefix, int n) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about 10 s; stops as soon as n calls are there.
		for (int i = 0; i < 1000 && count(prefix) < n; i++) {
			idle();
			Thread.sleep(10);
		}
		// A last idle, then the count must be exactly n, so more calls than n fail as well.
		idle();
		assertEquals(prefix, n, count(prefix));
	}

	static Object placement(String name) {
		// Reads the private static placements list; returns null when no placement has that name.
		for (Object p : (List<?>) ReflectionHelpers.getStaticField(BBBMediator.class, "placements"))
			if (name.equals(ReflectionHelpers.getField(p, "name")))
				return p;
		return null;
	}

	static List<BBBNetwork> nets(String placement) {
		return ReflectionHelpers.getField(placement(placement), "networks");
	}

	/** Marks every other network of the placement as tried, so the next pick is this one. */
	static void only(String placement, String network) {
		for (BBBNetwork n : nets(placement))
			n.loadAttempted = !n.name.equals(network);
	}

	/** The mediation server is https and unreachable here, so its answers are fed in directly. */
	static boolean json(String json) {
		// Returns the parse result; false means the data was refused.
		return ReflectionHelpers.callStaticMethod(BBBMediator.class, "loadPlacementsFromJSON", ClassParameter.from(String.class, json));
	}
}
