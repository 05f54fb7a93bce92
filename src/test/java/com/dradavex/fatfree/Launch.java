package com.dradavex.fatfree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import servers.StubServers;

/** Starts the game as a device would: `mvn -q test -Dtest=Launch -Drobolectric.logging=stdout`.
 *  The plain test run skips it. Robolectric has no GL surface, so this does the GL thread's part. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		StubServers.start();
		ActivityController<SuckiesActivity> game = Robolectric.buildActivity(SuckiesActivity.class).setup();
		MyRenderer renderer = ReflectionHelpers.getField(game.get(), "mRenderer");
		// Calls the renderer on this thread the way a GL thread would, with null GL objects.
		renderer.onSurfaceCreated(null, null);
		// A 480 by 800 portrait surface.
		renderer.onSurfaceChanged(null, 480, 800);
		// A few frames, each drawn as the GL thread would draw it.
		for (int i = 0; i < 3; i++) {
			renderer.onDrawFrame(null);
		}
		// Runs the main-thread work the frames posted before shutting down.
		shadowOf(Looper.getMainLooper()).idle();
		game.pause().stop().destroy();
	}
}
