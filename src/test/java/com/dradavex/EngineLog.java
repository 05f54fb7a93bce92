package com.dradavex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads the engine stand-in's log: each native call it got, as "name(args)". */
public final class EngineLog {
	private EngineLog() {
	}

	public static List<String> calls() {
		return logs("engine");
	}

	/** The messages logged under the tag, oldest first. */
	public static List<String> logs(String tag) {
		List<String> msgs = new ArrayList<String>();
		// The messages come in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			msgs.add(item.msg);
		}
		return msgs;
	}

	/** Idles the main looper until the engine got a call starting with the prefix; false after 10 s. */
	public static boolean await(String prefix) throws InterruptedException {
		// A 10000 ms deadline; each round idles, checks, then sleeps 10 ms.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Posted main-thread work has to run before its engine calls show up in the log.
			shadowOf(Looper.getMainLooper()).idle();
			for (String call : calls()) {
				if (call.startsWith(prefix)) {
					return true;
				}
			}
			Thread.sleep(10);
		}
		return false;
	}
}
