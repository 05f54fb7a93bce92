/*
 * Connects a GLSurfaceView render thread and the activity lifecycle to a single MyLib instance
 * built from a HydraConfig. The constructor fixes the audio settings. Surface creation sets up GL
 * and resumes sound. Each surface change re-initialises with the real size. Every frame calls
 * tick. Touch, accelerometer and purchase calls are forwarded as they arrive, and onPause either
 * tears down or only pauses audio, depending on the stop flag and API level.
 */
package com.dradavex.fatfree;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.dradavex.hydra.HydraConfig;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRenderer implements GLSurfaceView.Renderer {
	private final MyLib mLib;

    /**
     * Written by requestStop and read by onPause; volatile makes the write visible to whichever
     * thread runs onPause.
     */
    private volatile boolean mRequestStop;

	public MyRenderer(Context context, GLSurfaceView view) {
		Log.d("libsuckies", "Renderer ("+this+") Created ...");

        HydraConfig config = new HydraConfig();
        config.context = context;
        // The cast requires the passed context to be an Activity, otherwise construction throws
        // ClassCastException.
        config.activity = (Activity)context;
        config.surface = view;
        config.APP_TAG = "libsuckies";
        config.audioMaxSounds = 8;
        config.audioCachedSounds = 64;
        config.audioSampleRate = 22050;
        config.audioStereo = false;
		
        mLib = new MyLib(config);

        mRequestStop = false;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mLib.tick();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d("libsuckies", "Renderer ("+this+") onSurfacedChanged() to " + width + "x" + height);

        // The virtual size stays at 320x480 whatever the real surface size is.
        float vsx = 320;
        float vsy = 480;
        // Runs on every surface change, so a resize or rotation repeats init with the new width
        // and height.
        mLib.init(mLib.getApkPath(), width, height, vsx, vsy);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	Log.d("libsuckies", "Renderer ("+this+") onSurfaceCreated() ...");

		// GL setup comes before audio resumes, and it repeats whenever the surface is recreated.
		mLib.initGL();

		// Resume any sounds
        mLib.resumeAllSounds();
        mLib.resumeMusic();
	}

    public void pauseGame(boolean fullPause) {
        mLib.pause(true, fullPause);
    }

    public void resumeGame(boolean fullPause) {
        mLib.pause(false, fullPause);
    }

    public void requestStop() {
        mRequestStop = true;
    }

    /**
     * Runs the same teardown as onDestroy whatever the stop flag or API level.
     */
    public void forceStop() {
        Log.d("libsuckies", "Renderer ("+this+") forceStop() ...");
        onDestroy();
    }

    public void onPause() {
    	// Destroy right away if a stop was requested on API level 4
    	if (mRequestStop && (Build.VERSION.SDK_INT == Build.VERSION_CODES.DONUT)) {
    	    onDestroy();
    	} else {
            Log.d("libsuckies", "Rendering/Game ("+this+") thread paused ...\n");
            mLib.pauseAllSounds();
            mLib.pauseMusic();
    	}
    }
    
    public void onResume() {
        Log.d("libsuckies", "Rendering/Game ("+this+") thread resumed ...\n");
    }
    
    public void onDestroy() {
        Log.d("libsuckies", "Rendering/Game ("+this+") thread destroyed ...\n");

        // Sound is shut down before the library is killed.
        mLib.quitSound();
    	mLib.kill();
    }
	

    /**
     * Cases match the raw action value, so callers must pass a masked action: a pointer action
     * still carrying its index bits falls to default and is ignored.
     */
    public void handleTouchEvent(int action, float x, float y) {
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            mLib.touchDown(x, y);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            mLib.touchUp(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            mLib.touchMove(x, y);
            break;   
        default:
            break;
        }
    }

    public void handleAccelEvent(float x, float y, float z)
    {
        mLib.accel(x, y, z);
    }

    public void purchase()
    {
        mLib.setAdFreePurchased(true);
    }
}
