/*
 * Binds the game's native library to Java: loading the class loads libsuckies, and the native
 * methods carry frame, lifecycle, touch, accelerometer and purchase calls into it, while HydraGame
 * supplies the services the library calls back.
 */
package com.dradavex.fatfree;

import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraGame;

/** The engine's JNI class: the game in libsuckies, and the HydraGame services it calls back.
 */
public class MyLib extends HydraGame {
	static {
		// Runs when the class is first initialised, before any instance is built or static native
		// method is called, so every native below has its library.
		System.loadLibrary("suckies");
	}

	public MyLib(HydraConfig config) {
		super(config);
	}

	public native void tick();
	public native void init(String apkPath, int width, int height, float vsx, float vsy);
	public native void initGL();
	public native void pause(boolean paused, boolean fullPause);
	public native void kill();

	public native void touchDown(float x, float y);
	public native void touchUp(float x, float y);
	public native void touchMove(float x, float y);
	public native void accel(float x, float y, float z);

	public native void setAdFreePurchased(boolean purchased);
	public static native void followTwitterAcct(boolean follow);
	public static native void purchaseResponse(boolean success, String itemName, int itemIndex);
}
