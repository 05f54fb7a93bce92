/*
 * Plays short sound effects through an AudioPool and one music track through a MediaPlayer. The
 * constructor reads the log tag from the app's string resources, then creates the pool, registers
 * itself for sound-completion callbacks, raises the pool's priority by two and starts it. Effect
 * methods mostly wrap their arguments in AudioPool commands queued with addCommand, while music
 * methods act directly on the MediaPlayer. Music repeats are counted here in onCompletion unless
 * the count is negative; audio focus is requested for each track and abandoned when its player is
 * released, and finished music and sounds are reported to a single EventListener.
 */
package com.dradavex.hydra;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Sound manager using the Hydra audio pool for sound effects and
 * including specialized support for looping music streams.
 */
public final class SoundMan implements MediaPlayer.OnCompletionListener, AudioPool.OnSoundCompletionListener, 
			AudioManager.OnAudioFocusChangeListener {
	// /////////////////////////////////////////////////////////////////////////
	// Interfaces
	// /////////////////////////////////////////////////////////////////////////
	public interface EventListener {
		/**
		 * Called from onCompletion when a track with a non-negative loop count ends for the last
		 * time.
		 */
		public void musicFinished();
		/**
		 * Receives the id that the pool passes to onSoundCompletion.
		 */
		public void soundFinished(int id);
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// Members
	private final Context mContext;
	private final AudioPool mSounds;
	private final String mAppTag;
	private MediaPlayer mMusicPlayer;
	private float mMusicVolume;
	private EventListener mListener;
	/**
	 * Restarts still owed to the current track; a negative value means the MediaPlayer loops on
	 * its own.
	 */
	private int mMusicLoopCount;
	private AudioManager am;

	// /////////////////////////////////////////////////////////////////////////
	// Public Methods
	// /////////////////////////////////////////////////////////////////////////
	public SoundMan(Context context, int maxStreams, int cachedSounds, int sampleRate, boolean stereo) {
		mContext = context;
		mMusicVolume = 1.0f;
		
		// Requires a string resource named logtag; if it is missing, getIdentifier returns 0 and
		// getString throws Resources.NotFoundException, so construction fails.
		int id = mContext.getResources().getIdentifier("logtag", "string", mContext.getPackageName());
		mAppTag = mContext.getResources().getString(id);
		Log.d(mAppTag, "Your logtag is '" + mAppTag + "'");
		
		mSounds = new AudioPool(this, maxStreams, cachedSounds, sampleRate, stereo, mAppTag);
		mSounds.setOnSoundCompletionListener(this);
		mSounds.setPriority(mSounds.getPriority() + 2);
		mSounds.start();
		
		am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void cacheSoundData(String name) {
		mSounds.cacheSoundData(name);
	}
	
	public AssetFileDescriptor getAssetFileDescriptor(String filename) throws IOException {
		return mContext.getAssets().openFd(filename);
	}

	public float getMusicVolume() {
		return mMusicVolume;
	}
	
	public boolean isMusicPlaying() {
		return mMusicPlayer == null? false : mMusicPlayer.isPlaying();
	}
	
	public int loadSound(String filename) {
		return mSounds.loadSound(filename, false);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
	    // Transient loss only pauses, so the same player can resume when focus returns; permanent
	    // loss releases it. Other focus changes, such as loss with ducking allowed, are ignored.
	    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
	        pauseMusic();
	    }
	    else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
	    	resumeMusic();
	    }
	    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
	    	stopMusic();
	    }
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completions from any player other than the current one are ignored. With loopCount 2 the
		// track plays three times: the first two completions drop the count to 1 and then 0, and
		// the third completion, at 0, notifies the listener.
		if (mMusicPlayer == mp) {
			// Handle music looping, we're responsible for it
			if (mMusicLoopCount > 0) {
				mMusicLoopCount--;
				mMusicPlayer.start();
			} else if (mMusicLoopCount == 0 && mListener != null) {
				mListener.musicFinished();
			}
		}
	}

	@Override
	public void onSoundCompletion(int id) {
		if (mListener != null) {
			mListener.soundFinished(id);
		}
	}
	
	public void pauseAllSounds(boolean paused) {
		// Id 0 is passed because PAUSE_ALL names no stream.
		mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.PAUSE_ALL, 0, paused));
	}

	public void pauseMusic() {
		if (mMusicPlayer != null) {
			mMusicPlayer.pause();
		}
	}
	
	public void pauseSound(int id, boolean paused) {
		mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.PAUSE, id, paused));
	}
	
	public void playMusic(String file, int loopCount) {
		AssetFileDescriptor afd = null;
		try {
			// The previous track is stopped and released first, so at most one player exists and
			// its focus is abandoned before the new request.
			stopMusic();
			
			// Play the file
			
			afd = getAssetFileDescriptor(file);
			if (afd == null) {
				throw new IOException("ERROR: Unable to get asset file descriptor");
			}
			
			// Request audio focus from the OS

			int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, 
				AudioManager.AUDIOFOCUS_GAIN);

			// Currently not handling audio focus results
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){}
			
			// Set before the player exists, so onCompletion reads the count for this track.
			mMusicLoopCount = loopCount;
			mMusicPlayer = new MediaPlayer();
			mMusicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// A negative count lets the MediaPlayer loop endlessly; zero or positive counts are
			// restarted by onCompletion.
			mMusicPlayer.setLooping(loopCount < 0);
			mMusicPlayer.setOnCompletionListener(this);
			// Applies the volume stored by setMusicVolume, including one set while no track was
			// playing.
			mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
			// prepare is synchronous and throws IOException for unreadable data, which lands in
			// the catch below.
			mMusicPlayer.prepare();
			mMusicPlayer.start();
			afd.close();
		} catch (IOException e) {
			Log.e(mAppTag, "ERROR: Unable to play music file: '" + file + "'", e);
			// A player that could not open the file is released with the focus it asked for, and
			// the descriptor is closed.
			if (mMusicPlayer != null) {
				mMusicPlayer.release();
				mMusicPlayer = null;
				am.abandonAudioFocus(this);
			}
			try { if (afd != null) afd.close(); } catch (IOException ex) {}
		}
	}
	
	/**
	 * The sound id is returned unchanged and serves as the stream id for later pause, stop,
	 * volume, pitch, pan and loop commands.
	 */
	public int playSound(int id, float volume, boolean loop) {
		mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.PLAY, id, volume, loop));
		return id;
	}
	public void playSound(String file, float volume) {
		// Defaults to pitch 1.0 and pan 0.0.
		mSounds.playSound(file, volume, 1.0f, 0.0f);
	}

	public void playSound(String file, float volume, float pitch, float pan) {
		mSounds.playSound(file, volume, pitch, pan);
	}

	public void release() {
		// Music is released before the pool is told to quit.
		stopMusic();
		mSounds.quit();
	}
	
	public void resumeMusic() {
		if (mMusicPlayer != null) {
			mMusicPlayer.start();
		}
	}

	/**
	 * Returns the previous listener so the caller can restore it; passing null clears it.
	 */
	public EventListener setEventListener(EventListener listener) {
		EventListener old = mListener;
		mListener = listener;
		return old;
	}
	
	public void setMusicVolume(float volume) {
		// Stored even with no player, so playMusic uses it for the next track.
		mMusicVolume = volume;
		if (mMusicPlayer != null) {
			mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
		}
	}
	public void setSoundLoop(int id, boolean loop) {
		mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.LOOP, id, loop));
	}
	public void setSoundPan(int id, float pan) {
		mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.PAN, id, pan));
	}
	public void setSoundPitch(int id, float pitch) {
		mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.PITCH, id, pitch));
	}
	public void setSoundVolume(int id, float volume) {
		mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.VOLUME, id, volume));
	}

	public void stopMusic() {
		if (mMusicPlayer != null) {
			mMusicPlayer.stop();
			mMusicPlayer.release();
			// Nulling the field makes later pause, resume and stop calls no-ops and makes
			// isMusicPlaying return false.
			mMusicPlayer = null;

			am.abandonAudioFocus(this);
		}
	}
	
	public void stopSound(int id) {
		mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.STOP, id));
	}
	
	public void unloadSound(int id, boolean immediate) {
		mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.UNLOAD, id, immediate));
	}

}
