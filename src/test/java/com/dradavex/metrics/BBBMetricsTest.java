/*
 * Exercises the process-wide BBBMetrics through its static calls while reading its private worker,
 * database helper and pending queue by reflection; StubServers records the HTTP requests the
 * worker makes. Because the worker sends on its own thread, tests poll with until, which can also
 * clear _nextSendTime to force the next send instead of waiting out the delay. Each test names or
 * tags its events with its own tag, so rows and recorded requests left by other tests in the same
 * process can be told apart.
 */
package com.dradavex.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradavex.fatfree.SuckiesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BBBMetricsTest {
	/**
	 * JUnit makes a new instance per test, so each test gets its own tag.
	 */
	private final String tag = "t" + System.nanoTime();
	private Object worker;
	private SQLiteOpenHelper db;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
	}

	@After
	public void tearDown() throws Exception {
		// Restarts the stub servers in case a test stopped them, and clears _nextSendTime so a
		// test that pushed it far ahead does not stall sending in the next one.
		StubServers.start();
		if (worker != null) ReflectionHelpers.setField(worker, "_nextSendTime", 0L);
	}

	/** BBBMetrics is one per process: init is a no-op if the main activity or another test already ran it. */
	private Object attach() {
		// After the first call init changes nothing, so the fields read here belong to whichever
		// init ran first.
		BBBMetrics.init(RuntimeEnvironment.getApplication(), "suckies");
		Object metrics = ReflectionHelpers.getStaticField(BBBMetrics.class, "_metrics");
		worker = ReflectionHelpers.getField(metrics, "_worker");
		db = ReflectionHelpers.getField(metrics, "_db");
		return metrics;
	}

	/** Polls cond for 10 s; with send, clears the worker's next send time each round (after any send it waits ~30 s). */
	private void until(boolean send, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			// Fails the test once 10 s pass without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (send) ReflectionHelpers.setField(worker, "_nextSendTime", 0L);
			Thread.sleep(50);
		}
	}

	private List<String> rows(String event) {
		List<String> data = new ArrayList<String>();
		Cursor c = db.getReadableDatabase().rawQuery("SELECT data FROM events WHERE event = ?", new String[] {event});
		while (c.moveToNext()) data.add(c.getString(0));
		c.close();
		return data;
	}

	private List<String> sent(String text) {
		List<String> found = new ArrayList<String>();
		// requestsTo gives each recorded request under the path prefix as text, request line then
		// body, so matching the tag finds the batches that carried this test's events.
		for (String r : StubServers.requestsTo("/v1/")) if (r.contains(text)) found.add(r);
		return found;
	}

	private long failures() {
		return ReflectionHelpers.getField(worker, "_sendFailures");
	}

	@Test
	public void eventsReachTheMetricsServerAndLeaveTheTable() throws Exception {
		// The count before logging matters because install requests from earlier tests stay
		// recorded.
		int before = StubServers.requestsTo("/v1/install/suckies?").size();
		// These events are logged before the activity is set up; the wait below shows they are
		// still sent once it is.
		BBBMetrics.logEvent(BBBMetrics.INSTALL_EVENT);
		BBBMetrics.logEvent(BBBMetrics.PLAY_EVENT, "t", tag);
		BBBMetrics.logEvent(BBBMetrics.FIRST_PLAY_EVENT, Collections.singletonMap("t", tag));
		ActivityController<SuckiesActivity> game = Robolectric.buildActivity(SuckiesActivity.class).setup();
		try {
			attach();
			// Waits until a new install request and both tagged events have been sent, and all
			// three event types are gone from the events table.
			until(true, () -> StubServers.requestsTo("/v1/install/suckies?").size() > before
					&& String.join("", sent(tag)).contains("\"event\":\"first_play\"") && String.join("", sent(tag)).contains("\"event\":\"play\"")
					&& rows(BBBMetrics.INSTALL_EVENT).isEmpty() && rows(BBBMetrics.PLAY_EVENT).isEmpty() && rows(BBBMetrics.FIRST_PLAY_EVENT).isEmpty());
			List<String> installs = StubServers.requestsTo("/v1/install/suckies?");
			String install = installs.get(installs.size() - 1);
			assertTrue(install, install.startsWith("POST /v1/install/suckies?os_name=android&"));
			assertTrue(install, install.contains("&package=com.dradavex.fatfree&") && install.contains("&device_model=robolectric&"));
			// The install goes as a JSON array holding one install event whose data is empty,
			// since it was logged with no parameters; the query parameters end in time.
			assertTrue(install, install.matches("(?s).*&time=\\d+\n\\[\\{\"event\":\"install\",\"time\":\\d+,\"data\":\\{\\}\\}\\]"));
			for (String events : sent(tag)) {
				assertTrue(events, events.startsWith("POST /v1/event/suckies?os_name=android&"));
				// The key/value form and the map form must both serialise to data {"t": tag}.
				assertTrue(events, events.contains(",\"data\":{\"t\":\"" + tag + "\"}}"));
			}
		} finally {
			game.pause().stop().destroy();
		}
	}

	@Test
	public void capReplacesOldestAndInstallsGoFirstTenARequest() throws Exception {
		attach();
		// A send time of Long.MAX_VALUE holds off sending so the rows pile up.
		ReflectionHelpers.setField(worker, "_nextSendTime", Long.MAX_VALUE);
		String capped = "cap" + tag;
		// Eleven events under one name, n = 0 through 10; the test expects ten kept, with n = 0
		// replaced.
		for (int i = 0; i <= 10; i++) BBBMetrics.logEvent(capped, "n", "" + i);
		BBBMetrics.logEvent("extra" + tag);
		BBBMetrics.logEvent(BBBMetrics.INSTALL_EVENT, "t", tag);
		// until(false) leaves the send time alone, so nothing is sent while waiting for the rows.
		until(false, () -> rows(BBBMetrics.INSTALL_EVENT).contains("{\"t\":\"" + tag + "\"}") && rows(capped).contains("{\"n\":\"10\"}"));
		List<String> kept = rows(capped);
		assertEquals(10, kept.size());
		assertFalse(kept.toString(), kept.contains("{\"n\":\"0\"}"));
		assertTrue(kept.toString(), kept.contains("{\"n\":\"1\"}"));
		// Three requests are expected: the install alone first, then the 10 capped events, then
		// the one extra event, which is 11 events at ten per request.
		until(true, () -> sent(tag).size() == 3);
		List<String> sent = sent(tag);
		assertTrue(sent.get(0), sent.get(0).startsWith("POST /v1/install/suckies?"));
		assertTrue(sent.get(1), sent.get(1).startsWith("POST /v1/event/suckies?"));
		// split with limit 2 separates the request line from the JSON body.
		assertEquals(10, new JSONArray(sent.get(1).split("\n", 2)[1]).length());
		assertEquals(1, new JSONArray(sent.get(2).split("\n", 2)[1]).length());
		// Waits for the capped rows to be removed so they do not linger into later tests.
		until(true, () -> rows(capped).isEmpty());
	}

	@Test
	public void failedSendKeepsRowsAndBacksOff() throws Exception {
		attach();
		// Starts from no send failures and an empty table so the counts below belong to this test.
		until(true, () -> failures() == 0 && DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "events") == 0);
		String name = "fail" + tag;
		StubServers.stop();
		BBBMetrics.logEvent(name);
		// With the server stopped the send fails, the row stays, and the worker sets a future send
		// time.
		until(true, () -> failures() >= 1 && (Long) ReflectionHelpers.getField(worker, "_nextSendTime") > 0);
		assertEquals(1, rows(name).size());
		long wait = (Long) ReflectionHelpers.getField(worker, "_nextSendTime") - System.currentTimeMillis();
		// The backoff after one failure must exceed 20 s.
		assertTrue("backoff " + wait, wait > 20000);
		StubServers.start();
		// until(true) clears the backoff so the retry happens at once; the failure count must
		// return to 0.
		until(true, () -> rows(name).isEmpty() && failures() == 0);
		assertEquals(1, sent(name).size());
		// A direct send of "{}" to the event URL built with null is expected to return false.
		assertFalse(MetricsConnection.send(RuntimeEnvironment.getApplication(), MetricsConnection.getEventURL("suckies", null), "{}"));
	}

	@Test
	public void queueDropsEventsPastOneHundred() {
		Object metrics = ReflectionHelpers.callStaticMethod(BBBMetrics.class, "getInstance");
		LinkedList<?> pending = ReflectionHelpers.getField(metrics, "_pendingEvents");
		// Holding the queue's monitor keeps out any other thread that synchronizes on it, while
		// logEvent on this thread can re-enter.
		synchronized (pending) {
			int before = pending.size();
			try {
				// Logs from the current size up to n = 100, one past a queue of 100. From empty
				// that is 101 events; the last kept is n = 99, so the newest is dropped.
				for (int i = before; i <= 100; i++) BBBMetrics.logEvent("q" + tag, "n", "" + i);
				assertEquals(100, pending.size());
				assertEquals("{\"n\":\"99\"}", ReflectionHelpers.getField(pending.getLast(), "data"));
			} finally {
				while (pending.size() > before) pending.removeLast();
			}
		}
	}

	@Test
	public void secondInitChangesNothingAndBadArgumentsAreRefused() throws Exception {
		Object metrics = attach();
		Application app = RuntimeEnvironment.getApplication();
		Thread thread = ReflectionHelpers.getField(metrics, "_thread");
		// A second init with another name keeps the same worker thread, and null or empty
		// arguments throw NullPointerException.
		BBBMetrics.init(app, "other");
		assertSame(thread, ReflectionHelpers.getField(metrics, "_thread"));
		assertThrows(NullPointerException.class, () -> BBBMetrics.init(null, "suckies"));
		assertThrows(NullPointerException.class, () -> BBBMetrics.init(app, null));
		assertThrows(NullPointerException.class, () -> BBBMetrics.init(app, ""));
		BBBMetrics.logEvent("again" + tag);
		// The event still goes to the suckies event path, so the second init did not change the
		// name.
		until(true, () -> sent(tag).size() == 1);
		assertTrue(sent(tag).get(0).startsWith("POST /v1/event/suckies?"));
	}

	@Test
	public void getParamAsMapSplitsPairs() {
		assertEquals("{a=1, b=2}", new TreeMap<String, String>(BBBMetrics.getParamAsMap("a=1&b=2")).toString());
		// A key without '=' maps to an empty value, and only the text between the first and second
		// '=' is kept; the TreeMap sorts the keys so toString is stable.
		assertEquals("{a=, k=x}", new TreeMap<String, String>(BBBMetrics.getParamAsMap("a&k=x=y")).toString());
	}
}
