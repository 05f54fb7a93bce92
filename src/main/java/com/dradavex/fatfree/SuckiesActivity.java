/*
 * Hosts the game. onCreate puts a GLSurfaceView driven by MyRenderer into a layout, then sets up
 * ads, mediation, the network, metrics and the store around it. Touches and accelerometer readings
 * go to the renderer. Each lifecycle step is passed to the mediator, the GL view, the renderer and
 * the sensor listener in a set order, and pausing runs in reverse of resuming. The store gets
 * activity results, and the mediator may take the back press.
 */
package com.dradavex.fatfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dradavex.ads.BBBAds;
import com.dradavex.ads.BBBMediator;
import com.dradavex.hydra.HydraNetwork;
import com.dradavex.hydra.HydraNetworkConfig;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.metrics.BBBMetrics;
import com.dradavex.store.StoreManager;

/** The game's activity: the GL view with its renderer, the ads, the network, metrics and the store.
 */
public class SuckiesActivity extends Activity implements SensorEventListener {
	private GLSurfaceView mView;
	private MyRenderer mRenderer;
	private HydraNetwork mNetwork;
	private StoreManager mStore;
	private SensorManager mSensorManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout layout = new RelativeLayout(this);
		mView = new GLSurfaceView(this);
		mRenderer = new MyRenderer(this, mView);
		mView.setRenderer(mRenderer);
		mView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// getActionIndex names the pointer that changed, so a second finger's down or up
				// passes that finger's own coordinates, with the masked action stripped of pointer
				// index bits.
				int index = event.getActionIndex();
				mRenderer.handleTouchEvent(event.getActionMasked(), event.getX(index), event.getY(index));
				// Returning true claims the gesture, so the move and up events that follow keep
				// arriving.
				return true;
			}
		});
		layout.addView(mView);
		setContentView(layout);

		BBBAds.init(this, layout, mView);
		BBBMediator.onCreate();

		HydraNetworkConfig config = new HydraNetworkConfig();
		config.APP_TAG = "libsuckies";
		config.context = this;
		config.surface = mView;
		mNetwork = new HydraNetwork(config);
		// mNetwork.init runs on the GL thread through queueEvent, not here on the main thread.
		mView.queueEvent(new Runnable() { public void run() { mNetwork.init(); }});

		BBBMetrics.init(this, "suckies");

		mStore = new StoreManager(this, this);
		// The HydraStore constructor stores itself as the static instance that getInstance
		// returns, so the new object needs no field here.
		new HydraStore(mStore);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BBBMediator.onStart();
		BBBMetrics.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BBBMediator.onResume();
		mView.onResume();
		mRenderer.onResume();
		mRenderer.resumeGame(true);
		// The accelerometer is heard only between onResume and onPause, at game rate, so readings
		// stop while the game is in the background.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		// Steps run in reverse of onResume: sensor off, game paused before the GL view, mediator
		// last, then super.
		mSensorManager.unregisterListener(this);
		mRenderer.pauseGame(true);
		mRenderer.onPause();
		mView.onPause();
		BBBMediator.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		BBBMediator.onStop();
		BBBMetrics.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		BBBMediator.onDestroy();
		mStore.destroy();
		mNetwork.kill();
		mRenderer.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The mediator sees the back press first; the activity only handles it the usual way when
		// that returns false.
		if (!BBBMediator.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mStore.handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values 0, 1 and 2 are the x, y and z readings of the accelerometer, the only sensor
		// registered.
		mRenderer.handleAccelEvent(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
