package com.dradavex.hydra;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Owns a fixed set of audio clips and a wave data cache, and runs a loop that updates clips,
 * reports finished sounds and applies queued commands on its own thread.
 */
final class AudioPool extends Thread {
	
	public enum CommandType {
		PLAY,
		STOP,
		PAUSE,
		UNLOAD,
		VOLUME,
		PITCH,
		LOOP,
		PAN,
		PAUSE_ALL
	}
	
	/**
	 * Sound ids are clip index plus one, so zero never names a clip and marks a failed load or
	 * play.
	 */
	public static final int INVALID_ID = 0;
	/**
	 * Milliseconds slept per loop pass, which sets how often clips are updated and commands are
	 * drained.
	 */
	private static final int SLEEP_TIME = 1;
	private static final int INVALID_INDEX = -1;
	
	private final String mAppTag;
	private final int mSampleRate;
	private final boolean mStereo;
    private final SoundMan mSoundMan;
	private final WaveFile[] mCache;
    private volatile boolean mRunning = true;
	private ArrayList<AudioClip> mSounds;
	private OnSoundCompletionListener mListener;
	/**
	 * Shared between callers and the sound thread, so all access goes through a lock on this list.
	 */
	private LinkedList<Command> mCommands;
	
	
	public static interface OnSoundCompletionListener {
		public void onSoundCompletion(int id);
	}
	
	/**
	 * A queued request; only the value fields its command type reads are meaningful, the rest stay
	 * at zero or false.
	 */
	public static final class Command {
		CommandType mCommand;
		float mfVal;
		boolean mbVal;
		int mID;
		
		Command(CommandType command, int ID){
			mCommand = command;
			mID = ID;
			mfVal = 0.0f;
			mbVal = false;
		}
		
		Command(CommandType command, int ID, boolean bval){
			mCommand = command;
			mID = ID;
			mfVal = 0.0f;
			mbVal = bval;
		}
		
		Command(CommandType command, int ID, float fval){
			mCommand = command;
			mID = ID;
			mfVal = fval;
			mbVal = false;
		}
		
		Command(CommandType command, int ID, float fval, boolean bval){
			mCommand = command;
			mID = ID;
			mfVal = fval;
			mbVal = bval;
		}
	}
	
	public AudioPool(SoundMan soundMan, int maxSounds, int cachedSounds, int sampleRate, boolean stereo, String appTag) {
        // Set the sound manager reference.
        mSoundMan = soundMan;
        
		// Cache contructor data for error reporting later.
		mAppTag = appTag;
		mSampleRate = sampleRate;
		mStereo = stereo;

		// Create the audio sample cache.
		if (cachedSounds <= maxSounds)
			cachedSounds = maxSounds;
		Log.d(mAppTag, "Creating audio cache of " + cachedSounds + " files");
		mCache = new WaveFile[cachedSounds];
		
		// Create all of the audio clips.
		Log.d(mAppTag, "Creating audio pool capable of " + maxSounds + " simultaneous sounds");
		createAudioClips(maxSounds);
		
		// Create the list of commands.
		mCommands = new LinkedList<Command>();
	}

	/**
	 * Only entries with no clip references can be ejected; the lowest id is taken as oldest. If
	 * all are referenced the new data is not cached, though the caller still uses it.
	 */
	private void addCachedWaveData(WaveFile waveData) {
		/* Add the wave data to the cache. If the cache is full the oldest sound
		 * sample that does not have any clips referencing it will be ejected. */
		int index = INVALID_INDEX;
		// Ids grow as files are loaded or reused, so the smallest unreferenced id is the least
		// recently used.
		int oldestID = Integer.MAX_VALUE;
		for (int i = 0; i < mCache.length; i++) {
			if (mCache[i] == null) {
				mCache[i] = waveData;
				return;
			}
			if (mCache[i].mID < oldestID && mCache[i].getRef() <= 0) {
				index = i;
				oldestID = mCache[i].mID;
			}
		}
		if (index != INVALID_INDEX) {
			Log.d(mAppTag, "Ejecting audio file '" + mCache[index].mDesc.name + "' from cache");
			mCache[index] = waveData;
		} else {
			Log.e(mAppTag, "ERROR: Couldn't find free cache space that was unreferenced");
			printCacheContents();
		}
	}

	/**
	 * Positive pan cuts the left side three times as fast, so pan 0.2 gives 0.4 and pan 0.5 gives
	 * -0.5; the result is not clamped.
	 */
	private float calcSoundPanLeft(float pan) {
		// The pan range is wider than it should be so compensate in the volume controls.
		float fval = 1.0f;
		if (pan > 0)
			fval -= pan*3;
		return fval;
	}

	/**
	 * Mirror of the left side: pan -0.2 gives 0.6 on the right, positive pan leaves it at 1.0.
	 */
	private float calcSoundPanRight(float pan) {
		// The pan range is wider than it should be so compensate in the volume controls.
		float fval = 1.0f;
		if (pan < 0)
			fval += pan*3;
		return fval;
	}

	/**
	 * Stops at the first clip that fails to build, so the pool can hold fewer clips than requested
	 * and all sizes come from mSounds.
	 */
	private void createAudioClips(int maxSounds) {
		/* Create the audio clips up to the maximum. If a clip fails to
		 * create no further clips are created. */
		mSounds = new ArrayList<AudioClip>(maxSounds);
		for (int i = 0; i < maxSounds; i++) {
			try {
				int format = AudioFormat.CHANNEL_CONFIGURATION_MONO;
				if (mStereo)
					format = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
				AudioClip clip = new AudioClip(mSampleRate, format, AudioFormat.ENCODING_PCM_16BIT, mAppTag);
				mSounds.add(clip);
			} catch (IllegalStateException exc) {
				Log.e(mAppTag, "ERROR: Unable to create audio clip " + (i+1), exc);
				break;
			}
		}
		Log.d(mAppTag, "Created audio pool capable of " + mSounds.size() + " concurrent sounds");
	}
	
	private WaveFile getCachedWaveData(String filename) {
		for (int i = 0; i < mCache.length; i++) {
			if (mCache[i] != null && mCache[i].mDesc.name.equals(filename))
				return mCache[i];
		}
		return null;
	}
	

	private int getFreeSoundIndex() {
		// Return the first available sound index.
		int freeIndex = INVALID_INDEX;

		// First free clip wins, so low ids are reused before high ones.
		for (int i = 0; i < mSounds.size(); i++) {
			if (mSounds.get(i).available) {
				freeIndex = i;
				break;
			}
		}
		return freeIndex;
	}

	private int getSoundID(int index) {
		// The sound id is 1 more than the index;
		return index + 1;
	}

	private int getSoundIndex(int ID) {
		// The sound index is 1 less than the id;
		return ID - 1;
	}

	@SuppressWarnings("resource")
	private WaveFile getWaveFileData(String filename) throws IOException {
        AssetFileDescriptor afd = null;
        FileInputStream filein = null;
		try {
            // Read the file.
            afd = mSoundMan.getAssetFileDescriptor(filename);
            if (afd == null)
                throw new IOException("ERROR: Unable to get asset file descriptor");

			filein = afd.createInputStream();
			// Reads the whole asset into one buffer; lengths past the int range are cut by the
			// cast.
			int len = (int)afd.getLength();
            if (len == AssetFileDescriptor.UNKNOWN_LENGTH)
                throw new IOException("ERROR: Unable to determine length of file '" + filename + "'");
            
            // Read the entire file into a buffer.
			byte[] buffer = new byte[len];
			int read = 0;
			// read may return fewer bytes than asked, so loop until the full length is filled.
			while (len > 0) {
				int numread = filein.read(buffer, read, len);
                if (numread == -1)
                    throw new IOException("ERROR: Unexpected eof while reading file '" + filename + "'");
				read += numread;
				len -= numread;
			}

			// Return the wave file.
			WaveDesc desc = new WaveDesc(filename);
			desc.parse(buffer);
			filein.close();
            afd.close();
			WaveFile waveFile = new WaveFile(desc, buffer);
			return waveFile;
		} catch (IOException exc) {
            if (filein != null)
                filein.close();
            if (afd != null)
                afd.close();
            throw exc;
		}
	}

	private void pauseAllSounds(boolean isPause) {
		Log.d(mAppTag, (isPause ? "Pausing" : "Unpausing") + " all sounds");
		for (int i = 0; i < mSounds.size(); i++) {
			int ID = getSoundID(i);
			// Skips clips not reserved by a load, so free clips are never paused or unpaused.
			if (validSoundID(ID))
				pauseSound(ID, isPause);
		}
	}

	private void pauseSound(int ID, boolean isPause) {
		// Pause or un-pause the sound if it is not released.
		if (!validSoundID(ID))
			Log.e(mAppTag, "ERROR: pauseSound: Invalid id '" + ID + "'");
		else
			mSounds.get(getSoundIndex(ID)).pause(isPause);
	}

	/**
	 * Returns the id back on success or zero when it names no reserved clip.
	 */
	private int playSound(int ID, float volume, boolean isLoop) {
		// Play the sound.
		if (!validSoundID(ID)) {
			Log.e(mAppTag, "ERROR: playSound: Invalid id '" + ID + "'");
			ID = INVALID_ID;
		} else
			mSounds.get(getSoundIndex(ID)).play(volume, isLoop);
		return ID;
	}
	
	private void printCacheContents() {
		String list = "";
		for (int i = 0; i < mCache.length; i++) {
			if (mCache[i] != null) {
				list += "\tName: " + mCache[i].mDesc.name +
						" ID: " + mCache[i].mID +
						" Ref: " + mCache[i].getRef() + "\n";
			}
		}
		Log.d(mAppTag, "Cache Contents:\n" + list);
	}

	private void printLoadedSounds() {
		String list = "";
		for (int i = 0; i < mSounds.size(); i++) {
			list += (i + 1) + ": " + mSounds.get(i).toString() + "\n";
		}
		Log.d(mAppTag, "Loaded Sounds:\n" + list);
	}

	/**
	 * Runs only on the sound thread while the command lock is held.
	 */
	private void processCommand(Command command) {
		switch(command.mCommand) {
			case PLAY:
				playSound(command.mID, command.mfVal, command.mbVal);
				break;
			case STOP:
				stopSound(command.mID);
				break;	
			case PAUSE:
				pauseSound(command.mID, command.mbVal);
				break;
			case UNLOAD:
				unloadSound(command.mID, command.mbVal);
				break;
			case VOLUME:
				setSoundVolume(command.mID, command.mfVal);
				break;
			case PITCH:
				setSoundPitch(command.mID, command.mfVal);
				break;
			case LOOP:
				setSoundLoop(command.mID, command.mbVal);
				break;
			case PAN:
				setSoundPan(command.mID, command.mfVal);
				break;
			case PAUSE_ALL:
				pauseAllSounds(command.mbVal);
				break;
		}
	}
	
	private void setSoundLoop(int ID, boolean isLoop) {
		if (!validSoundID(ID)) 
			Log.e(mAppTag, "ERROR: setSoundLoop: Invalid id '" + ID + "'");
		else {
			AudioClip clip = mSounds.get(getSoundIndex(ID));
			Log.d(mAppTag, "WARNING: setSoundLoop() not implemented");
		}
	}

	/**
	 * Pan factors are computed before validation but only applied to a reserved clip.
	 */
	private void setSoundPan(int ID, float pan) {
		float panLeft = calcSoundPanLeft(pan);
		float panRight = calcSoundPanRight(pan);		
		if (!validSoundID(ID)) 
			Log.e(mAppTag, "ERROR: setSoundPan: Invalid id '" + ID + "'");
		else
			mSounds.get(getSoundIndex(ID)).setPan(panLeft, panRight);
	}

	private void setSoundPitch(int ID, float pitch) {
		if (!validSoundID(ID)) 
			Log.e(mAppTag, "ERROR: setSoundPitch: Invalid id '" + ID + "'");
		else {
			AudioClip clip = mSounds.get(getSoundIndex(ID));
			Log.d(mAppTag, "WARNING: setSoundPitch() not implemented");
		}
	}

	private void setSoundVolume(int ID, float volume) {
		if (!validSoundID(ID)) 
			Log.e(mAppTag, "ERROR: setSoundVolume: Invalid id '" + ID + "'");
		else
			mSounds.get(getSoundIndex(ID)).setVolume(volume);
	}

	private void stopSound(int ID) {
		if (!validSoundID(ID)) 
			Log.e(mAppTag, "ERROR: stopSound: Invalid id '" + ID + "'");
		else
			mSounds.get(getSoundIndex(ID)).stop();
	}

	/**
	 * Marks the clip to be freed once it finishes; it is stopped now if asked or if it is not
	 * currently playing.
	 */
	private void unloadSound(int ID, boolean stopClip) {
		Log.d(mAppTag, "Attempting to unload sound with  id '" + ID + "'");
		if (!validSoundID(ID)) 
			Log.e(mAppTag, "ERROR: unloadSound: Invalid id '" + ID + "'");
		else {
			AudioClip clip = mSounds.get(getSoundIndex(ID));
			clip.mLoop = false;
			clip.mAutokill = true;
			if (stopClip || clip.getState() != AudioTrack.PLAYSTATE_PLAYING)
				clip.stop();
		}
	}

	/**
	 * An id is valid only if in range and its clip was reserved by a load; free clips are
	 * rejected.
	 */
	private boolean validSoundID(int ID) {
		// Return true if the ID is within range and the clip is reserved.
		boolean valid = false;
		int index = getSoundIndex(ID);

		if (index >= 0 && index < mSounds.size()) {
			if (!mSounds.get(index).available)
				valid = true;
		}

		return valid;
	}
	
	/**
	 * Called from other threads; the sound thread drains this list under the same lock.
	 */
	public void addCommand(Command command){
		// Thread-safe addition of commands to the command list.
		synchronized(mCommands){
			try {
				mCommands.add(command);
			} catch (IllegalStateException exc){
			}	        
		}
	}

	public void cacheSoundData(String fileName){
		// Load the file if it isn't already cached.
		WaveFile waveData = getCachedWaveData(fileName);
		if (waveData == null){
			try {
				// Add the file to the cache.
				waveData = getWaveFileData(fileName);
				addCachedWaveData(waveData);
			} catch (IOException exc) {
				Log.e(mAppTag, "ERROR: Unable to cache sound file '" + fileName + "'", exc);
			}
		}
	}	

	/**
	 * Runs on the calling thread, not through the command queue, and returns zero when no clip is
	 * free or the file fails to load.
	 */
	public int loadSound(String filename, boolean autokill) {
		/* Load the sound for playback on the audio clip with the first free
		 * index. Return the id of the sound or 0 if it couldn't be found
		 * or loaded. */
		int ID = INVALID_ID;
		
		// Load the file into the cache.
		Log.d(mAppTag, "Attempting to load sound file: '" + filename + "'");
		int freeSoundIndex = getFreeSoundIndex();
		if (freeSoundIndex == INVALID_INDEX) {
			Log.e(mAppTag, "ERROR: Unable to load sound '" + filename + "', too many sounds loaded");
			printLoadedSounds();
		} else {
			try {
				// Cache the sound if it isn't already cached.
				WaveFile waveData = getCachedWaveData(filename);
				if (waveData == null) {
					waveData = getWaveFileData(filename);
					addCachedWaveData(waveData);
				} else
					waveData.mID = WaveFile.mNextID++;
				
				// Set the audio clip data source to the free clip and flag the clip as not available.
				AudioClip clip = mSounds.get(freeSoundIndex);
				clip.setDataSrc(waveData);
				clip.mAutokill = autokill;
				clip.available = false;

				// Calculate the sound id.
				ID = getSoundID(freeSoundIndex);
			} catch (IOException e) {
				Log.e(mAppTag, "ERROR: Unable to load sound file: '" + filename + "'", e);
			}
		}
		
		return ID;
	}

	/**
	 * Fire and forget: no id is returned, so the clip is always autokilled after it plays.
	 */
	public void playSound(String fileName, float volume, float pitch, float pan) {
		/* Play the sound without waiting for the file to load. Such 
		 * behavior promotes bad code but sometimes it can be useful 
		 * when you don't want to store the sound id. This function
		 * will always autokill the sound. */

		// Load the file into the cache.
		int freeSoundIndex = getFreeSoundIndex();
		if (freeSoundIndex == INVALID_INDEX)
			Log.e(mAppTag, "ERROR: Unable to load sound '" + fileName + "', too many sounds loaded");
		else {
			try {
				// Cache the sound if it isn't already cached.
				WaveFile waveData = getCachedWaveData(fileName);
				if (waveData == null) {
					waveData = getWaveFileData(fileName);
					addCachedWaveData(waveData);
				} else
					waveData.mID = WaveFile.mNextID++;
				
				// Set the audio clip data source to the free clip and flag the clip as not available.
				AudioClip clip = mSounds.get(freeSoundIndex);
				clip.setDataSrc(waveData);
				clip.mAutokill = true;
				clip.setPan(calcSoundPanLeft(pan), calcSoundPanRight(pan));
				clip.play(volume, false);
				// The clip is reserved only after play starts; if play throws, it stays free.
				clip.available = false;
			} catch (IOException e) {
				Log.e(mAppTag, "ERROR: Unable to load sound file: '" + fileName + "'", e);
			}
		}
	}
	
	/**
	 * The loop checks this flag once per pass, so the thread stops after at most one more pass and
	 * then releases all clips.
	 */
	public void quit() {
        // Give the thread the signal to stop.
        mRunning = false;
    }

	@Override
	public void run() {
		Log.d(mAppTag, "Starting sound thread (" + this + ") ...");
		
		// Start the clip playback thread.
		while (mRunning) {
			// For each clip call update.
			for (int i = 0; i < mSounds.size(); i++)
				mSounds.get(i).update();

			/* Check for any finished sounds. If there's one and a listener is specified 
			 * call the listener. */
			for (int i = 0; i < mSounds.size(); i++) {
				// A listener may see the same id on later passes if finished() keeps reporting
				// true.
				if (mSounds.get(i).finished() && mListener != null)
					mListener.onSoundCompletion(getSoundID(i));
			}
	
			// Process the queued commands.
			synchronized(mCommands){
				while (!mCommands.isEmpty()){
					processCommand(mCommands.remove());                    
				}
			}
			
			// Sleep.
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException exc) {}
		}
		
		// Release the sounds.
		for (int i = 0; i < mSounds.size(); i++)
			mSounds.get(i).release();
		
		Log.d(mAppTag, "Stopping sound thread (" + this + ") ...");
	}
	
	/**
	 * Swaps in a new listener and returns the old one; null disables completion reports.
	 */
	public OnSoundCompletionListener setOnSoundCompletionListener(OnSoundCompletionListener l) {
		// Store the listener and return the current listener.
		OnSoundCompletionListener lprev = mListener;
		mListener = l;
		return lprev;
	}
}
