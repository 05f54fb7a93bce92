package com.dradavex.hydra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dradavex.ama.CoverFlowExample;
import com.dradavex.hydra.sound.SoundMan;
import com.dradavex.util.DeviceUuidFactory;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.UUID;

/** java/native functionality for game
 */
public class HydraGame implements SoundMan.EventListener {
	
	protected final		HydraConfig mConfig;
	
	protected final		Context mContext;
	protected final		GLSurfaceView mSurface;
	protected final		String APP_TAG;
	
	protected final SoundMan mSoundMan;
	
	// Constructor
	// @param config
	//		configuration for the game
	public HydraGame(HydraConfig config) {
		mConfig = config;
		mContext = config.context;
		mSurface = config.surface;
		APP_TAG = config.APP_TAG;
		// The SoundMan is built before this object registers as its listener, so no music or sound
		// finished event can reach this object before the constructor ends.
		mSoundMan = new SoundMan(mConfig.context, mConfig.audioMaxSounds, mConfig.audioCachedSounds, mConfig.audioSampleRate, mConfig.audioStereo);
		mSoundMan.setEventListener(this);
		mSoundMan.setExternalAssetFile(mConfig.audioAssetLocation);
	}
	
	//
	//
	//
	// Static functions
	//
	//
	//
	
	// md5
	public static String md5(String string) {
		try {
	        // MD5 is a standard JCA algorithm, so the catch below should not run in practice; if
	        // it does, the method returns an empty string.
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        // getBytes() uses the platform default charset, so non-ASCII input can hash
	        // differently on devices with other defaults.
	        md.update(string.getBytes());
	        byte[] digest = md.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<digest.length; i++) {
	            // Masking with 0xFF turns the signed byte into 0..255; without it, a byte such as
	            // -1 would give "ffffffff" instead of "ff".
	            String hex = Integer.toHexString(0xFF & digest[i]);
	            // toHexString drops the leading zero, so a byte of 10 gives "a", which is padded
	            // to "0a". That keeps the output at 32 characters for 16 bytes.
	            while(hex.length() < 2)
	            	hex = "0" + hex; // Make it a double digit
	            hexString.append(hex);
	        }
	        return hexString.toString();
	    } catch(NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	// Returns true if this is an Xperia Play
	public static boolean isXperiaPlay() {
		// Checks both MODEL and DEVICE for the same substring; a match in either one counts.
		return (Build.MODEL.contains("R800") || Build.DEVICE.contains("R800"));
	}

	// Gets the current locale language
	public String GetCurrentLocaleLang() {
		// Returns the three-letter ISO 639-2 code of the configuration locale, for example "eng"
		// rather than "en".
		return mContext.getResources().getConfiguration().locale.getISO3Language();
	}
	
	// Gets file path
	public String GetFilePath() {
		return mContext.getFilesDir().getAbsolutePath();
	}

	// Caches data for a named sound
	// @param name
	//		name of sound
	public void cacheSoundData(String name) {
		this.mSoundMan.cacheSoundData(name);
	}
	
	// Returns true if there is internet connectivity, false otherwise.
	public boolean checkInternetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network. Otherwise the network must be both
		// available and connected to count.
		return info != null && info.isAvailable() && info.isConnected();
	}
	
	// Creates all needed parent directories for the path
	// @return
	//		true/false
	public boolean createParentDirs(String path) {
		boolean success = false;
		try {
			File f = new File(path);
			// getParentFile() returns null for a path with no parent, such as a bare file name,
			// which has no directory to create.
			success = f.getParentFile() == null || f.getParentFile().exists() || f.getParentFile().mkdirs();
		} catch (SecurityException e) {
	        Log.e(APP_TAG, "ERROR: Unable to create parent directories for '" + path + "'", e);
			success = false;
	    }
		return success;
	}
	
	// Gets path to the app's APK
	public String getApkPath() {
		ApplicationInfo appInfo = mContext.getApplicationInfo();
		String sourceDir = appInfo.sourceDir;
		return sourceDir;
	}
	
	// Get the package name with the Android specific prefix. 
	public String getPackage() {
		return mContext.getPackageName();
	}
	
	// Returns the screen DPI
	public float getScreenDPI() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Returns the larger of the horizontal and vertical DPI, so a 160x240 device reports 240.
		return metrics.xdpi > metrics.ydpi ? metrics.xdpi : metrics.ydpi;
	}
	
	// Gets the screen orientation
	public int getScreenOrientation() {
		return ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
	}
	
	// Gets UUID
	public String getUUID() {
		DeviceUuidFactory factory = new DeviceUuidFactory(mContext);
 	    // A new factory is built on every call, so all repeat UUID lookups go through
 	    // DeviceUuidFactory.
 	    UUID uuid = factory.getDeviceUuid();		
		return uuid.toString();
	}
	
	// Gets current version
	public String getVersion() {
		// Stays "unknown" only if this package cannot be found. versionName itself may be null.
		String version = "unknown";
		try {
			PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0);
			version = pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	
	// Get the current year.
	public int getYear() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		return year;
	}

	// Called to send all init events, needs to be called inside the gl thread
	public native void init();
	
	// Returns true if music is going, false otherwise
	public boolean isMusicPlaying() {
		return mSoundMan.isMusicPlaying();
	}
	
	// Is this a valid phone/sim combo?
	// @return
	//		true/false
	public boolean isValidSimPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int devicePhoneType = telephonyManager.getPhoneType();
			Log.d(APP_TAG,"Device determined to be phone type :"+devicePhoneType);
			// Only GSM and CDMA phones are checked for a SIM. Tablets and devices with no phone
			// radio give false.
			if(devicePhoneType == TelephonyManager.PHONE_TYPE_GSM || devicePhoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				int simState = telephonyManager.getSimState();
				// Only SIM_STATE_READY counts as valid. Absent, locked, PIN or PUK required, and
				// unknown states all give false.
				switch(simState) {
				case TelephonyManager.SIM_STATE_ABSENT:
					return false;
				case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
					return false;
				case TelephonyManager.SIM_STATE_PIN_REQUIRED:
					return false;
				case TelephonyManager.SIM_STATE_PUK_REQUIRED:
					return false;
				case TelephonyManager.SIM_STATE_READY:
					return true;
				case TelephonyManager.SIM_STATE_UNKNOWN:
				default:
					return false;
				}
			}
			else {
				return false;
			}
		}
		return false;
	}
	
	// Launches the amagmg widget
	public void launchAmaGMG() {
		Log.d(APP_TAG,"-------------------------- AmaGMG::getMoreAndroidGames------------------------------------------------\n");
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int x1 = display.getWidth();
		int y1 = display.getHeight();
		// Starts the CoverFlowExample activity from mContext. The context needs to be an Activity, or the
		// intent needs FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent(mContext, CoverFlowExample.class);
		mContext.startActivity(intent);
	}
	
	// Launches the browser to open a web page
	// @param url
	//		a url describing a web site
	public void launchWebPage(String url) {
	    try {
	    	Log.d(APP_TAG, "Launching web page '" + url + "'");
	        // Uri.parse does not check the URL. A scheme that no app handles ends in the catch
	        // below and is only logged.
	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        mContext.startActivity(i);
	    } catch (ActivityNotFoundException e) {
	        Log.e(APP_TAG, "ERROR: Unable to launch web page '" + url + "'", e);
	    }
	}

	// Loads a sound into memory
	public int loadSound(String name) {
		 return this.mSoundMan.loadSound(name);
	}
	
	// Logs a flurry event
	// @param eventID
	//		ID of event to log
	public void logFlurryEvent(String eventID) {
	    // Flurry logging here only writes the event to the debug log.
	    Log.d(APP_TAG, "HydraGame Log Flurry Event (ignored): " + eventID);
	}
	
	// Logs a game level flurry event
	// @param eventID
	//		ID of event to log
	// @param categoryName
	//		name of the game
	// @param levelName
	//		level name
	public void logFlurryEvent(String eventID, String categoryName, String levelName) {
	    Log.d(APP_TAG, "HydraGame Log Flurry Event (ignored): " + eventID + ":" + categoryName + ":" + levelName);
	}
	
	// Called when music is finished
	@Override
	public void musicFinished() {
		// SoundMan calls this off the GL thread, so the native callback is queued onto the surface
		// thread. The native code expects its callbacks there.
		this.queueEvent(new Runnable() { public void run() { HydraGame.this.sendMsgMusicFinished(); }});
	}
		
	// Pauses music
	public void pauseMusic() {
		this.mSoundMan.pauseMusic();
	}
	
	// Pauses all sounds
	public void pauseAllSounds() {
		this.mSoundMan.pauseAllSounds(true);
	}
	
	// Pause/resume a sound
	// @param soundID
	//		id of sound
	public void pauseSound(int soundID, boolean flag) {
		this.mSoundMan.pauseSound(soundID, flag);
	}

	// Plays a music sound. There can be only one music sound.
	// @param name
	//		name of sound in asset/rm directory
	public void playMusic(String name) {
		// -1 loops the music forever.
		this.mSoundMan.playMusic(name, -1);
	}

	// Plays a music sound. There can be only one music sound.
	// @param name
	//		name of sound in asset/rm directory
	// @param timesToLoop
	//		number of times to loop, -1 is forever
	public void playMusic(String name, int timesToLoop) {
		this.mSoundMan.playMusic(name, timesToLoop);
	}
	
	// Plays a sound
	// @param soundID
	//		id of sound returned from loadSound
	// @param volume
	//		volume to play sound at, 0.0f-1.0f
	// @param loop
	//		should the sound be looped
	// @param pan
	//		ignored
	// @return
	//		sound id or -1 on error
	public int playSound(int soundID, float volume, boolean loop, float pan) {
		// pan is not passed on; SoundMan's three-argument playSound takes no pan.
		return this.mSoundMan.playSound(soundID, volume, loop);
	}
	
	// Plays a sound
	// @param name
	//		name of sound
	// @param volume
	//		volume to play sound at, 0.0f-1.0f
	public void playSound(String name, float volume) {
		this.mSoundMan.playSound(name, volume);
	}
	
	// Plays a sound with volume, pan and pitch
	// @param name
	//		name of sound
	public void playSound(String name, float volume, float pan, float pitch) {
		this.mSoundMan.playSound(name, volume, pitch, pan);
	}
	
	// Dumps heap information to the log
	public void printHeapInfo() {
		// These figures cover the native heap only, not the Java heap.
		Log.d(APP_TAG, "*** Total Heap: " + Debug.getNativeHeapSize() + " bytes\n*** Allocated: " + Debug.getNativeHeapAllocatedSize() + " bytes\n*** Free: " + Debug.getNativeHeapFreeSize() + " bytes\n");
	}
	
	// Queue an event on the surface's worker thread. If you are not running the GL surface renderer worker thread, this
	// code will be ignored via warning.  Only call this if you are supporting the GL surface renderer worker thread.
	public void queueEvent(Runnable runnable) {
		// With no surface, queued callbacks are dropped and only logged. Music and sound finished
		// events are then lost to native code.
		if (mSurface != null) {
			mSurface.queueEvent(runnable);
		} else {
			Log.w(APP_TAG, "No surface set, Runnable will be dropped");
		}
	}
	
	// Quits the sound system
	public void quitSound() {
		this.mSoundMan.release();
	}
	
	// Resumes all sounds
	public void resumeAllSounds() {
		// The same pause call with false resumes; the flag chooses pause or resume.
		this.mSoundMan.pauseAllSounds(false);
	}
	
	// Resumes music
	public void resumeMusic() {
		this.mSoundMan.resumeMusic();
	}
	
	// Sends an email
	// @param address
	//		email address to send email to
	// @param subject
	//		subject of email
	// @param body
	//		body of email
	public void sendEmail(String address, String subject, String body) {
		Log.d(APP_TAG, "Sending email ...");
		try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            // The chooser lets the user pick a mail app. With no handler at all,
            // ActivityNotFoundException is caught and logged.
            mContext.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e(APP_TAG, "ERROR: There are no email clients installed", ex);
        }
	}
	
	// Callback for music finished
	public native void sendMsgMusicFinished();
	
	// Callback for sound finished
	public native void sendMsgSoundFinished(int streamID);

	// Sets the music volume
	// @param volume
	//		new music volume (0.0f to 1.0f)
	public void setMusicVolume(float volume) {
		this.mSoundMan.setMusicVolume(volume);
	}
	
	// Sets the loop flag on a sound
	// @param soundID
	//		id of sound
	// @param loop
	//		true/false
	public void setSoundLoop(int soundID, boolean loop) {
		this.mSoundMan.setSoundLoop(soundID, loop);
	}
	
	// Sets the pan on a sound
	// @param soundID
	//		id of sound
	// @param pan
	//		float between -1 and 1
	public void setSoundPan(int soundID, float pan) {
		this.mSoundMan.setSoundPan(soundID, pan);
	}
	
	// Sets the pitch
	// @param soundID
	//		id of sound
	// @param pitch
	//		new pitch
	public void  setSoundPitch(int soundID, float pitch) {
		this.mSoundMan.setSoundPitch(soundID, pitch);
	}
	
	// Sets the volume of a sound
	// @param soundID
	//		id of sound
	// @param volume
	//		float between 0.0f and 1.0f
	public void setSoundVolume(int soundID, float volume) {
		this.mSoundMan.setSoundVolume(soundID, volume);
	}

	// Shows/hide the keyboard
	public boolean showKeyboard(boolean flag) {
		InputMethodManager im = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Assumes mContext is an Activity; any other Context throws ClassCastException here.
	    View v = ((Activity)mContext).findViewById(android.R.id.content).getRootView();
	    boolean success;
	    if (v != null && im != null) {
	    	if(flag) {
				im.showSoftInput(v, 0);
	    	} else {
				// Hiding needs the window token of the root view rather than the view itself.
				im.hideSoftInputFromWindow(v.getWindowToken(),0);
	    	}
			success = true;
	    } else {
	    	Log.e(APP_TAG, "ERROR: Unable to get root view or input manager");
	    	success = false;
	    }
	    return success;
	}
	
	/**
	 * Same route as musicFinished: the stream ID is captured and delivered to native code on the
	 * GL thread.
	 */
	@Override
	public void soundFinished(final int streamID) {
		this.queueEvent(new Runnable() { public void run() { HydraGame.this.sendMsgSoundFinished(streamID); }});
	}
	
	// Stops music
	public void stopMusic() {
		this.mSoundMan.stopMusic();
	}
	
	// Stops a sound on a channel
	// @param soundID
	//		id of sound
	public void stopSound(int soundID) {
		this.mSoundMan.stopSound(soundID);
	}
	
	// Unloads a sound from memory
	public void unloadSound(int soundID, boolean dontNotify) {
		// dontNotify is passed straight to SoundMan, which decides whether a finish event still
		// fires for this sound.
		this.mSoundMan.unloadSound(soundID, dontNotify);
	}
}
