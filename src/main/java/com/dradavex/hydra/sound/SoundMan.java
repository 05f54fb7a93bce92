/*
 * Plays WAV sound effects through a fixed pool of AudioClip objects and one music track through
 * MediaPlayer, reading both from the apk's assets or from an external ZIP set by
 * setExternalAssetFile. Loading a sound takes a free clip, gets its WaveFile from a small cache
 * filled by getWaveFileData, and returns a sound ID of clip index plus one. Playing it returns a
 * separate stream ID, which the pause, stop, pan, pitch, volume and loop calls take. Those calls
 * only hand commands to the clip, which runs on its own thread. Music follows audio focus changes
 * and reports completion through EventListener.
 */
package com.dradavex.hydra.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class SoundMan implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener
{
  /**
   * Stream IDs start just above this value, so the first one handed out is 101, and they restart
   * here instead of overflowing.
   */
  private static final int STREAM_ID_START = 100;
  
  /**
   * Marks a failed slot search; it never equals a real array index.
   */
  private static final int INVALID_INDEX  = -1;
  /**
   * Returned for a failed load or play; because sound IDs are index plus one, no valid sound ID is
   * ever 0.
   */
  public static  final int INVALID_ID     = 0;
  
  private final Context    mContext;
  private final String     mAppTag;
  /**
   * The clip pool; its size is however many clips createAudioClips managed to build, which can be
   * fewer than were asked for.
   */
  private ArrayList<AudioClip> mSounds;
  /**
   * Decoded files kept by name for reuse; a slot holds null until filled, and a filled slot is
   * only replaced when its file has no references.
   */
  private final WaveFile[] mCache;
  
	private MediaPlayer mMusicPlayer;
	private float mMusicVolume;
	private int mMusicLoopCount;
	
	/**
	 * Only changed by generateStreamID.
	 */
	private int mStreamIDGenerator = STREAM_ID_START;
	
	private AudioManager audioManager;
	
	private ZipResourceFile mResourceFile; // Needed for reading files out of the external apk expansion file
	
	/**
	 * Optional; while null, music and sound completion events are dropped.
	 */
	private EventListener mListener = null;
	
	/**
	 * Callbacks for the end of the music track and the end of a sound stream, set with
	 * setEventListener.
	 */
	public static interface EventListener
	{
	  public void musicFinished();
	  public void soundFinished(int streamID);
	}
	
	/** Creates a new SoundMan class using the specified context for asset retrieval
	 * 
	 * @param context Application's context (use the Activity's)
	 * @param maxSounds Maximum number of simultaneous sounds that can be loaded and playing
	 * @param cacheSize Maximum number of sound files that can be cached
	 * @param sampleRate Sample rate of the audio clips
	 * @param stereo True if hardware is stereo, false if mono
	 */
	public SoundMan(Context context, int maxSounds, int cacheSize, int sampleRate, boolean stereo)
	{
		mContext = context;
		
		// Looks up a string resource named logtag by name; if the package has none, getIdentifier
		// gives 0 and getString throws, so construction fails.
		mAppTag = mContext.getResources().getString(mContext.getResources().getIdentifier("logtag", "string", mContext.getPackageName()));
		Log.d(mAppTag, "Your logtag is '" + mAppTag + "'");
		
		mMusicVolume = 1.0f;
		
		//
		// Create the cache and the audio clip pool
		//
		
		if (cacheSize <= maxSounds)
		{
		  // The cache is never smaller than the pool, so each loaded clip can have its file
		  // cached; e.g. maxSounds 8 and cacheSize 4 gives a cache of 8.
		  cacheSize = maxSounds;
		}

		Log.d(mAppTag, "Creating audio cache of " + cacheSize + " files");
		mCache = new WaveFile[cacheSize];
		
		Log.d(mAppTag, "Creating audio pool capable of " + maxSounds + " simultaneous sounds");
		// Runs after mCache exists, and starts one thread per clip.
		createAudioClips(maxSounds, sampleRate, stereo);
		
		//
		// Set up audio management, so we can pause our music when audio is taken by other apps 
		//
		
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}
  
  /**
   * Stores wf in the first empty slot; with none empty, it replaces the unreferenced entry with
   * the smallest mID, the least recently loaded or reused. If every entry is still referenced, wf
   * is not cached, but callers keep using it.
   */
  private void addCachedWaveData(WaveFile wf)
  {
    // Find first free cache slot; if none, then remove least recently used
    // (smallest ID number)
    int id = Integer.MAX_VALUE;
    int index = INVALID_INDEX;

    for (int i = 0; i < mCache.length; i++)
    {
      if (mCache[i] == null)
      {
        mCache[i] = wf;
        return;
      }

      // The strict comparison keeps the earlier slot on a tie; e.g. IDs 3, 7, 5 with references 0,
      // 0, 1 evict the slot holding 3.
      if (mCache[i].mID < id && mCache[i].getRef() <= 0)
      {
        id = mCache[i].mID;
        index = i;
      }
    }
    
    if (index != INVALID_INDEX)
    {
      Log.d(mAppTag, "Ejecting audio file '" + mCache[index].mDesc.name + "' from cache");
      mCache[index] = wf;
    }
    else
    {
      Log.e(mAppTag, "ERROR: Couldn't find free cache space that was unreferenced");
      printCacheContents();
    }
  }

  /**
   * Turns a pan in -1..1 into a left gain: any pan at or left of centre keeps full left gain, and
   * pan to the right lowers it three times as fast, so pan 0.2 gives 1 - 0.6 = 0.4.
   */
  private static float calcSoundPanLeft(float pan) // -1.0 is full left, 1.0 is full right
  {
    if (pan <= 0.0f)
    {
      return 1.0f;
    }
    else
    {
      return 1.0f - (pan * 3.0f);
    }
  }
  
  /**
   * Mirror of calcSoundPanLeft for the right channel: pan -0.2 gives 1 + (-0.6) = 0.4, and any pan
   * at or right of centre keeps 1.0.
   */
  private static float calcSoundPanRight(float pan) // -1.0 is full left, 1.0 is full right
  {
    if (pan >= 0.0f)
    {
      return 1.0f;
    }
    else
    {
      return 1.0f + (pan * 3.0f);
    }
  }
  
  private void createAudioClips(int nclips, int sampleRate, boolean stereo)
  {
    mSounds = new ArrayList<AudioClip>(nclips);
    for (int i = 0; i < nclips; i++)
    {
      try
      {
        // Every clip gets the same format: 16-bit PCM at the given rate and channel layout.
        int channels = stereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        AudioClip sound = new AudioClip(this, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, mAppTag);
        mSounds.add(sound);
        
        // Each AudioClip is a Runnable and runs on its own thread from here on; release() is what
        // asks them to quit.
        Thread soundThread = new Thread(sound);
        soundThread.start();
      }
      catch (IllegalStateException e)
      {
        Log.e(mAppTag, "ERROR: Unable to create audio clip " + (i + 1), e);
        // A clip that cannot be built stops the loop, so the pool keeps only the clips made before
        // it.
        break;
      }
    }
    
    Log.d(mAppTag, "Created audio pool capable of " + mSounds.size() + " concurrent sounds");
  }
  
  private int generateStreamID()
  {
    // Resetting before the increment keeps IDs positive: at Integer.MAX_VALUE the next ID is 101
    // again.
    if (mStreamIDGenerator == Integer.MAX_VALUE)
    {
      mStreamIDGenerator = STREAM_ID_START;
    }
    
    return ++mStreamIDGenerator;
  }
  
  /**
   * Sound IDs map straight to a pool index; an ID whose clip is free counts as invalid and gives
   * null.
   */
  private AudioClip getAudioClipBySoundID(int id)
  {
    return validSoundID(id) ? mSounds.get(getSoundIndex(id)) : null;
  }
  
  /**
   * Linear search that asks each clip whether it owns the stream ID; the first match wins and null
   * means none.
   */
  private AudioClip getAudioClipByStreamID(int id)
  {
    for (int i = 0; i < mSounds.size(); i++)
    {
      if (mSounds.get(i).streamID(id))
      {
        return mSounds.get(i);
      }
    }
    
    return null;
  }
  
  /**
   * Matches by the exact file name stored in WaveDesc, skipping empty slots.
   */
  private WaveFile getCachedWaveData(String filename)
  {
    for (int i = 0; i < mCache.length; i++)
    {
      if (mCache[i] != null && mCache[i].mDesc.name.equals(filename))
      {
        return mCache[i];
      }
    }
    
    return null;
  }
  
  /**
   * Returns the first clip whose available flag is set; loading a sound clears the flag.
   */
  private int getFreeSoundIndex()
  {
    for (int i = 0; i < mSounds.size(); i++)
    {
    	if (mSounds.get(i).available)
  		{
    		return i;
  		}
    }
    
    return INVALID_INDEX;
  }
  
  private int getSoundID(int index)
  {
    return index + 1;
  }
  
  private int getSoundIndex(int id)
  {
    return id - 1;
  }
  
  /**
   * Reads the whole asset into memory and parses its RIFF header into a WaveDesc; the samples stay
   * in the same array, starting at the desc's dataOffset.
   */
  private WaveFile getWaveFileData(String filename) throws IOException
  {
    FileInputStream stream = null;
    AssetFileDescriptor afd = null;
    
    try
    {
      afd = getAssetFileDescriptor(filename);
      
      if (afd == null)
      {
        throw new IOException("ERROR: Unable to get asset file descriptor");
      }
      
      stream = afd.createInputStream();
      int size = (int) afd.getLength();
      
      // getLength gives UNKNOWN_LENGTH when the descriptor has no fixed length, and a buffer
      // cannot be sized from that.
      if (size == AssetFileDescriptor.UNKNOWN_LENGTH)
      {
        throw new IOException("ERROR: Unable to determine length of file '" + filename + "'");
      }
      
      byte[] data = new byte[size];
      
      int readsize = size;
      int offset = 0;
      // read may return fewer bytes than asked, so it loops until the full length is in; e.g. 1000
      // bytes read as 600 then 400 ends with offset 1000.
      while (readsize > 0)
      {
        int amount = stream.read(data, offset, readsize);
        
        if (amount == -1)
        {
          throw new IOException("ERROR: Unexpected eof while reading file '" + filename + "'");
        }
        
        offset += amount;
        readsize -= amount;
      }
      
      WaveDesc desc = new WaveDesc(filename);
      desc.parse(data);
      
      // Both are closed here on success, and in the catch on failure before the exception is
      // rethrown.
      stream.close();
      afd.close();
  
      return new WaveFile(desc, data);
    }
    catch (IOException e)
    {
      if (stream != null)
      {
        stream.close();
      }
      
      if (afd != null)
      {
        afd.close();
      }
      
      throw e;
    }
  }
  
  private void printCacheContents()
  {
	  String str = "";
    
	  for (int i = 0; i < mCache.length; i++)
    {
      if (mCache[i] != null)
      {
        str += "\tName: " + mCache[i].mDesc.name + " ID: " + mCache[i].mID + " Ref: " + mCache[i].getRef() + "\n";
      }
    }
    
    Log.d(mAppTag, "Cache Contents:\n" + str);
  }
  
  private void printLoadedSounds()
  {
  	String str = "";
    
  	for (int i = 0; i < mSounds.size(); i++)
    {
  	  str += (i + 1) + ": " + mSounds.get(i).toString() + "\n";
    }
    
    Log.d(mAppTag, "Loaded Sounds:\n" + str);
  }
  
  /**
   * True only for an index inside the pool whose clip is loaded; e.g. ID 0 gives index -1 and
   * fails.
   */
  private boolean validSoundID(int id)
  {
    int index = getSoundIndex(id);
    
    return index >= 0 && index < mSounds.size() && !mSounds.get(index).available;
  }
  
  /**
   * Preloads a file into the cache without tying it to a clip; a name already cached is skipped
   * and read errors are only logged.
   */
  public void cacheSoundData(String filename)
  {
    if (getCachedWaveData(filename) == null)
    {
      try
      {
        addCachedWaveData(getWaveFileData(filename));
      }
      catch (IOException e)
      {
        Log.e(mAppTag, "ERROR: Unable to cache sound file '" + filename + "'", e);
      }
    }
  }
  
  /**
   * Gets an AssetFileDescriptor either from the apk or from the external asset file.
   * Used for music and sound files.
   * @param filename The name of the asset resource
   * @return The AssetFileDescriptor object, or null if it can't be retrieved.
   * @throws IOException 
   */
  public AssetFileDescriptor getAssetFileDescriptor(String filename) throws IOException
  {
    // With an external ZIP set, the apk's own assets are not consulted at all, and the ZIP path
    // gets an assets/ prefix.
    if (mResourceFile == null)
    {
      // The asset is inside our apk package
      return mContext.getAssets().openFd(filename);
    }
    else
    {
      // An external asset ZIP file is set, so try to get to it from there
      return mResourceFile.getAssetFileDescriptor("assets/" + filename);
    }
  }
  
  public float getMusicVolume()
  {
  	return mMusicVolume;
  }
	
  public boolean isMusicPlaying()
  {
  	return mMusicPlayer == null ? false : mMusicPlayer.isPlaying();
  }
  
  public int loadSound(String filename)
  {
    Log.d(mAppTag, "Attempting to load sound file: '" + filename + "'");
    
    // A free clip is found before any file is read, so a full pool fails without touching the
    // cache.
    int index = getFreeSoundIndex();
    
    if (index == INVALID_INDEX)
    {
        Log.e(mAppTag, "ERROR: Unable to load sound '" + filename + "', too many sounds loaded");
        printLoadedSounds();
        return 0;
    }
    
    try
    {
      WaveFile wf = getCachedWaveData(filename);
      if (wf == null)
      {
        wf = getWaveFileData(filename);
        addCachedWaveData(wf);
      }
      else
      {
        // A cache hit gets a fresh mID, making it the most recently used entry so
        // addCachedWaveData evicts it last.
        wf.mID = WaveFile.mNextID++; // This becomes our most recently used wav file  
      }

    	AudioClip sound = mSounds.get(index);
    	sound.setDataSrc(wf);
    	// Loaded sounds stay in their clip after playing; unloadSound is what frees them.
    	sound.mAutokill = false;
    	// Cleared last, so a failed read leaves the clip free.
    	sound.available = false;
    	
    	// This is a sound ID for playSound(int, ...) and unloadSound, not a stream ID.
    	return this.getSoundID(index);
    }
    catch (IOException e)
    {
      Log.e(mAppTag, "ERROR: Unable to load sound file: '" + filename + "'", e);
    }
    
    return INVALID_ID;
  }
  
	@Override
  public void onAudioFocusChange(int focusChange)
  {
    // A short loss pauses, regaining focus resumes, and a permanent loss stops and releases the
    // player along with the focus.
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    {
    	pauseMusic();
    }
    else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
    {
    	resumeMusic();
    } 
    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
    {
    	stopMusic();
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // Only the current player counts. With loops 2 the track plays three times: the count goes 2
    // to 1 to 0, then musicFinished fires.
    if (mMusicPlayer == mp)
    {
      if (mMusicLoopCount > 0)
      {
        --mMusicLoopCount;
        mMusicPlayer.start();
      }
      else if (mMusicLoopCount == 0 && mListener != null)
      {
        mListener.musicFinished();
      }
    }
  }
  
  /**
   * Passes the stream ID on so the listener can match it to the value playSound returned.
   */
  public void onSoundCompletion(int streamID)
  {
    if (mListener != null)
    {
      mListener.soundFinished(streamID);
    }
  }
	
	public void pauseAllSounds(boolean pause)
	{
	  Log.d(mAppTag, (pause ? "Pausing" : "Unpausing") + " all sounds");
    
	  for (int i = 0; i < mSounds.size(); i++)
	  {
      // Stream ID 0 goes in the command, sent to every clip whether or not it is playing.
      mSounds.get(i).addCommand(new AudioClip.Command(AudioClip.CommandType.PAUSE, 0, pause));
	  }
	}
	
	public void pauseMusic()
	{
		if (mMusicPlayer != null)
		{
			mMusicPlayer.pause();
		}
	}
	
	public void pauseSound(int id, boolean pause)
	{
		AudioClip clip = getAudioClipByStreamID(id);
		
		if (clip == null)
		{
			Log.e(mAppTag, "ERROR: pauseSound: Can't find stream id '" + id + "'");
		}
		else
		{
		  clip.addCommand(new AudioClip.Command(AudioClip.CommandType.PAUSE, id, pause));
		}
	}
	
	public void playMusic(String filename, int loops)
	{
		AssetFileDescriptor afd = null;
		try
		{
			// Releases any earlier player and its audio focus before a new one is made.
			stopMusic();
			
			afd = getAssetFileDescriptor(filename);
			
			if (afd == null)
      {
        throw new IOException("ERROR: Unable to get asset file descriptor");
      }

			// Playback goes ahead whether or not focus is granted.
			if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
      {
			  // OK we can play music now
			}
			
			mMusicLoopCount = loops;
			mMusicPlayer = new MediaPlayer();
			mMusicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// A negative loop count means endless, and MediaPlayer repeats the track itself.
			mMusicPlayer.setLooping(loops < 0);
			mMusicPlayer.setOnCompletionListener(this);
			// Applies the volume stored by setMusicVolume, so a volume set while no music played
			// still takes effect.
			mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
			// prepare blocks until the file is ready, which must happen before start.
			mMusicPlayer.prepare();
			mMusicPlayer.start();
			// The descriptor closes only after the player has been prepared and started from it.
			afd.close();
		}
		catch (IOException e)
		{
			Log.e(mAppTag, "ERROR: Unable to play music file: '" + filename + "'", e);
			// A player that could not open the file is released with the focus it asked for, and
			// the descriptor is closed.
			if (mMusicPlayer != null)
			{
				mMusicPlayer.release();
				mMusicPlayer = null;
				audioManager.abandonAudioFocus(this);
			}
			try { if (afd != null) afd.close(); } catch (IOException ex) {}
		}
	}
	
	public int playSound(int id, float volume, boolean loop)
	{
		// Takes a sound ID from loadSound; the returned stream ID names this one playback for the
		// control calls.
		AudioClip clip = getAudioClipBySoundID(id);
		
		if (clip == null)
	  {
	    Log.e(mAppTag, "ERROR: playSound: Invalid id '" + id + "'");
	    return INVALID_ID;
	  }
	  
	  // Valid id
    
	  int streamID = generateStreamID();
	  
	  clip.addCommand(new AudioClip.Command(AudioClip.CommandType.PLAY, streamID, volume, loop));
	  
	  return streamID;
	}
	
  public void playSound(String filename, float volume)
	{
	  playSound(filename, volume, 1.0f, 0.0f);
	}
	
	/**
	 * Fire-and-forget play of a file: like loadSound it claims a free clip and uses the cache, but
	 * marks the clip autokill, queues PLAY then PAN, and keeps the stream ID to itself, so only
	 * onSoundCompletion reports it.
	 */
	public void playSound(String filename, float volume, float pitch, float pan)
	{
		int index = getFreeSoundIndex();
    
    if (index == INVALID_INDEX)
    {
        Log.e(mAppTag, "ERROR: Unable to load sound '" + filename + "', too many sounds loaded");
        printLoadedSounds();
        return;
    }
    
    try
    {
      WaveFile wf = getCachedWaveData(filename);
      if (wf == null)
      {
        wf = getWaveFileData(filename);
        addCachedWaveData(wf);
      }
      else
      {
        wf.mID = WaveFile.mNextID++; // This becomes our most recently used wav file  
      }

      int streamID = generateStreamID();
    	AudioClip sound = mSounds.get(index);
    	sound.setDataSrc(wf);
    	sound.mAutokill = true;
    	sound.addCommand(new AudioClip.Command(AudioClip.CommandType.PLAY, streamID, volume, false));
    	// PAN is queued after PLAY with the same stream ID so it targets that playback; pan 0
    	// gives gains 1.0 and 1.0.
    	sound.addCommand(new AudioClip.Command(AudioClip.CommandType.PAN, streamID, calcSoundPanLeft(pan), calcSoundPanRight(pan)));
    	sound.available = false;
    }
    catch (IOException e)
    {
      Log.e(mAppTag, "ERROR: Unable to load sound file: '" + filename + "'", e);
    }
	}
	
	/**
	 * Stops the music and asks each clip to quit; the cache is left untouched.
	 */
	public void release()
	{
	  stopMusic();
	  for (int i = 0; i < mSounds.size(); i++)
	  {
	  	mSounds.get(i).quit();
	  }
	}
	
	public void resumeMusic()
	{
		if (mMusicPlayer != null)
		{
			mMusicPlayer.start();
		}
	}
	
	/**
	 * Returns the listener it replaced, which may be null.
	 */
	public EventListener setEventListener(EventListener listener)
	{
	  EventListener old = mListener;
	  mListener = listener;
	  return old;
	}
	
	public void setExternalAssetFile(String filename)
	{
	  // Cleared first, so an empty name or an unreadable ZIP falls back to the apk's assets.
	  mResourceFile = null;
	  
	  if (filename != null && filename.length() > 0)
	  {
	    try
      {
        mResourceFile = new ZipResourceFile(filename);
        Log.d(mAppTag, "Using '" + filename + "' as external asset file");
      }
      catch (IOException e)
      {
        Log.e(mAppTag, "ERROR: Unable to open external asset file '" + filename + "' as a ZipResourceFile");
        e.printStackTrace();
      }
	  }
	}
	
	public void setMusicVolume(float volume)
	{
		// Kept even with no player, for the next playMusic.
		mMusicVolume = volume;

		if (mMusicPlayer != null)
		{
			mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
		}
	}
	
	public void setSoundLoop(int id, boolean loop)
	{
	  AudioClip clip = getAudioClipByStreamID(id);
	
	  if (clip == null)
	  {
	    Log.e(mAppTag, "ERROR: setSoundLoop: Can't find stream id '" + id + "'");
	  }
	  else
	  {
	    clip.addCommand(new AudioClip.Command(AudioClip.CommandType.LOOP, id, loop));
	  }
	}
	
	/**
	 * Pan runs from -1 (left) to 1 (right) and becomes separate left and right gains before the
	 * command is queued.
	 */
	public void setSoundPan(int id, float pan) // -1.0 is full left, 1.0 is full right
  {
    float left  = calcSoundPanLeft(pan);
    float right = calcSoundPanRight(pan);

    AudioClip clip = getAudioClipByStreamID(id);
  
    if (clip == null)
    {
      Log.e(mAppTag, "ERROR: setSoundLoop: Can't find stream id '" + id + "'");
    }
    else
    {
      clip.addCommand(new AudioClip.Command(AudioClip.CommandType.PAN, id, left, right));
    }
  }
	
	public void setSoundPitch(int id, float pitch)
	{
	  AudioClip clip = getAudioClipByStreamID(id);
	
	  if (clip == null)
	  {
	    Log.e(mAppTag, "ERROR: setSoundPitch: Can't find stream id '" + id + "'");
	  }
	  else
	  {
	    clip.addCommand(new AudioClip.Command(AudioClip.CommandType.PITCH, id, pitch));
	  }
	}
	
	public void setSoundVolume(int id, float volume)
	{
	  AudioClip clip = getAudioClipByStreamID(id);
	
	  if (clip == null)
	  {
	    Log.e(mAppTag, "ERROR: setSoundVolume: Can't find stream id '" + id + "'");
	  }
	  else
	  {
	    clip.addCommand(new AudioClip.Command(AudioClip.CommandType.VOLUME, id, volume));
	  }
	}
	
	public void stopMusic()
	{
		// Does nothing when no music exists; otherwise focus is given up only after the player is
		// released.
		if (mMusicPlayer != null)
		{
			mMusicPlayer.stop();
			mMusicPlayer.release();
			mMusicPlayer = null;
			
			audioManager.abandonAudioFocus(this);
		}
	}
	
	public void stopSound(int id)
	{
		AudioClip clip = getAudioClipByStreamID(id);
		
		if (clip == null)
		{
			Log.e(mAppTag, "ERROR: stopSound: Can't find stream id '" + id + "'");
		}
		else
		{
			clip.addCommand(new AudioClip.Command(AudioClip.CommandType.STOP, id));
		}
	}
	
	/**
	 * Unloads the sound with the specified ID.
	 * @param id The sound's id
	 * @param force If true, then stop playing if it's playing and unload. If false, then wait for it to finish before unloading
	 */
	public void unloadSound(int id, boolean force)
	{
	  Log.d(mAppTag, "Attempting to unload sound with id '" + id + "'");
    
	  // Takes a sound ID, not a stream ID; the force flag travels in the command and the clip acts
	  // on it.
	  AudioClip clip = getAudioClipBySoundID(id);
    
    if (clip == null)
    {
      Log.e(mAppTag, "ERROR: unloadSound: Invalid id '" + id + "'");
    }
    else
    {
      clip.addCommand(new AudioClip.Command(AudioClip.CommandType.UNLOAD, id, force));
    }
	}
}
