package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Startup settings; the audio fields map to the sound pool's constructor arguments.
 */
public class HydraConfig {

	public Context       context;
	public Activity      activity;
	public GLSurfaceView surface;
	
	public String audioAssetLocation;  //<-------------- Sub-folder containing all audio assets
	/**
	 * Values at or below audioMaxSounds are raised to it by the sound pool.
	 */
	public int    audioCachedSounds;   //<-------------- Maximum number of sounds cached to memory
	public int    audioMaxSounds;      //<-------------- Maximum number of sounds that can play at once
	public int    audioSampleRate;     //<-------------- Sample rate for audio playback
	public boolean audioStereo;        //<-------------- Mono or stereo output
	public String APP_TAG;             //<-------------- This string will appear in the logs preceeding output entries
}
