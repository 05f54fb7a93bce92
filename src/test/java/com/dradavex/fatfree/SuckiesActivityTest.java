/*
 * Drives SuckiesActivity through Robolectric lifecycles and checks that GL callbacks, touches,
 * accelerometer events, pause and resume, back and purchase reach the engine bridge and the ad,
 * store and metrics hooks. Engine calls are read from EngineLog as strings, and hook calls are
 * read from logs by tag. start() builds the activity and keeps the controller, shadow sensor
 * manager and accelerometer in fields. renderer() and the touch test reach the private mRenderer
 * and mView by reflection, so they work only after start(). Each test ends the lifecycle it began.
 */
package com.dradavex.fatfree;

import static com.dradavex.EngineLog.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.dradavex.EngineLog;
import com.dradavex.ads.BBBAds;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.metrics.BBBMetrics;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SuckiesActivityTest {
	private ActivityController<SuckiesActivity> game;
	private ShadowSensorManager sensors;
	private Sensor accel;

	private SuckiesActivity start() {
		game = Robolectric.buildActivity(SuckiesActivity.class).create();
		sensors = shadowOf((SensorManager) game.get().getSystemService(Context.SENSOR_SERVICE));
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added after create but before start and resume, so the sensor
		// manager already lists it when the activity comes to the foreground.
		sensors.addSensor(accel);
		game.start().resume().visible();
		return game.get();
	}

	private MyRenderer renderer() {
		return ReflectionHelpers.getField(game.get(), "mRenderer");
	}

	@Test
	public void startReachesEngineAndServices() throws Exception {
		SuckiesActivity activity = start();
		MyRenderer renderer = renderer();
		// Calls the renderer callbacks directly with null GL handles, in the order a surface would
		// see them: created, resized to 480x800, then one frame.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onDrawFrame(null);
		assertTrue(EngineLog.await("init()"));
		List<String> calls = EngineLog.calls();
		assertTrue(calls.contains("pause(false, true)"));
		assertTrue(calls.contains("initGL()"));
		// The exact string pins the argument order and number formatting of init: resource path,
		// surface width and height, then two floats.
		assertTrue(calls.contains("init(" + activity.getPackageResourcePath() + ", 480, 800, 320.0, 480.0)"));
		assertTrue(calls.contains("tick()"));
		assertSame(activity, BBBAds.getActivity());
		// The activity's store object must be the very one the HydraStore singleton holds as
		// mManager, not a second instance.
		assertSame(ReflectionHelpers.getField(activity, "mStore"),
				ReflectionHelpers.getField(HydraStore.getInstance(), "mManager"));
		assertTrue(logs("BBBChartboost").containsAll(Arrays.asList("onCreate", "onStart", "onResume")));
		game.pause().stop().destroy();
	}

	@Test
	public void touchesAndAccelerometerReachEngine() {
		start();
		GLSurfaceView view = ReflectionHelpers.getField(game.get(), "mView");
		touch(view, MotionEvent.ACTION_DOWN, 0);
		// The pointer index is shifted into the action, so this is a second finger, index 1, going
		// down while pointer 0 stays. With pointers = 1, touch() builds pointers at (10, 20) and
		// (30, 40), and the engine must get the coordinates of index 1, (30, 40).
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1);
		touch(view, MotionEvent.ACTION_MOVE, 0);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1);
		touch(view, MotionEvent.ACTION_UP, 0);
		touch(view, MotionEvent.ACTION_CANCEL, 0);
		SensorEvent event = SensorEventBuilder.newBuilder(accel, new float[] {1.5f, -2f, 9.8f}).build();
		sensors.sendSensorEventToListeners(event);
		// The event sent after pause must not arrive: the expected list holds one accel entry, and
		// cancel adds no touch entry either.
		game.pause();
		sensors.sendSensorEventToListeners(event);
		List<String> calls = EngineLog.calls();
		// Keeps only touch and accel entries, dropping lifecycle and GL calls logged along the
		// way.
		calls.removeIf(c -> !c.startsWith("touch") && !c.startsWith("accel"));
		assertEquals(Arrays.asList("touchDown(10.0, 20.0)", "touchDown(30.0, 40.0)", "touchMove(10.0, 20.0)",
				"touchUp(30.0, 40.0)", "touchUp(10.0, 20.0)", "accel(1.5, -2.0, 9.8)"), calls);
		game.stop().destroy();
	}

	/**
	 * Dispatches an event with pointers + 1 pointers, where pointer i has id i at (10 + 20i, 20 +
	 * 20i); precision is 1 and times, state, device, edges, source and flags are zero.
	 */
	private static void touch(GLSurfaceView view, int action, int pointers) {
		int count = pointers + 1;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 20 * i;
			coords[i].y = 20 + 20 * i;
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void lifecycleReachesRendererSoundAndHooks() {
		// Every media source reports a 500 ms duration with no preparation delay, so playMusic can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
		BBBMetrics.setDebugLogging(true);
		try {
			start();
			MyLib lib = ReflectionHelpers.getField(renderer(), "mLib");
			lib.playMusic("lifecycle.wav");
			assertTrue(lib.isMusicPlaying());
			game.pause();
			assertFalse(lib.isMusicPlaying());
			game.resume();
			// The surface is recreated after resume before music is expected to play again.
			renderer().onSurfaceCreated(null, null);
			assertTrue(lib.isMusicPlaying());
			game.pause().stop().destroy();
			assertFalse(lib.isMusicPlaying());
			List<String> calls = EngineLog.calls();
			// Across this run, with its extra pause and resume, each of these engine calls must
			// appear exactly twice.
			assertEquals(2, Collections.frequency(calls, "pause(false, true)"));
			assertEquals(2, Collections.frequency(calls, "pause(true, true)"));
			assertEquals(2, Collections.frequency(calls, "kill()"));
			assertTrue(logs("BBBChartboost").containsAll(Arrays.asList("onPause", "onStop", "onDestroy")));
			assertTrue(logs("BBBMetrics").containsAll(Arrays.asList("BBBMetrics::onStart()", "BBBMetrics::onStop()")));
		} finally {
			// setDebugLogging is a static setting, so it is switched off again even when an
			// assertion fails.
			BBBMetrics.setDebugLogging(false);
		}
	}

	@Test
	public void backAsksMediatorFirstThenFinishes() {
		start().onBackPressed();
		assertTrue(logs("BBBChartboost").contains("onBackPressed"));
		assertTrue(game.get().isFinishing());
		game.pause().stop().destroy();
	}

	@Test
	public void adFreeFlagReachesEngine() {
		start();
		renderer().purchase();
		assertTrue(EngineLog.calls().contains("setAdFreePurchased(true)"));
		game.pause().stop().destroy();
	}
}
