package com.dradavex.hydra;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

//------------------------------------------------------------------------------
// Represents a playable audio clip that plays a single audio file instance
// (multiple instances of this class would be required to play a single wave
// file with different parameters). Optionally "autokillable" by the music
// system (ie, can flag listener when stopped so that instance can be removed
// from an audio thread).
//------------------------------------------------------------------------------
final class AudioClip {
	/** State indicating real-time audio data has been stopped */
	private static final int STATE_STOPPED = 1;
	
	/** State indicating real-time audio data is paused */
	private static final int STATE_PAUSED = 2;

	/** State indicating real-time audio data is playing */
	private static final int STATE_PLAYING = 3;
	
	/** The wave file used as the data source */
	private WaveFile mFile;
	
	/** When true, wave file will be looped endlessly until stop() is called */
	public boolean mLoop;
	
	/** Whether or not this audio clip can be automatically garbage-collected */
	public boolean mAutokill;

	/** Current playback volume (0.0->1.0) */
	private float mVolume;
	
	/** Left stereo channel volume (0.0->1.0) */
	private float mLVolume;

	/** Right stereo channel volume (0.0->1.0) */
	private float mRVolume;
	
	/**
	 * Whether or not this audio clip is free; data is only streamed to the
	 * track while this is false
	 */
	public volatile boolean available;

	/** AudioTrack instance helper */
	private AudioTrack mTrack;
	
	/** Internal state for current play */
	private int mState;
	
	/** True when the clip has been stopped since finished() was last called */
	private boolean mFinished;
	
	/** Current offset in wave file from which to read data to feed to track */
	private int mDataOffset;

	/** Number of bytes to feed to AudioTrack buffer at a time */
	private int mBufferSize;
	
	/** Used to fill "silence" between sounds to allow restart after finish */
	private byte[] mZeros;

	/** The application tag for the audio clip */
	private final String mAppTag;
	
	/**
	 * Constructs an audio clip which can be used to play a WaveFile with the
	 * specified parameters. These parameters cannot typically be changed later
	 * (use supports() to determine if clip can be used with a particular file).
	 * 
	 * @param sampleRate
	 *            the sample rate for the clip
	 * @param channelConfig
	 *            channel configuration for clip (AudioFormat.CHANNEL_XX)
	 * @param encodingFormat
	 *            encoding format for clip (AudioFormat.ENCODING_XX)
	 * @param appTag
	 *            the log tag to use
	 * @throws IllegalStateException
	 */
	@SuppressWarnings("deprecation")
	public AudioClip(int sampleRate,
			int channelConfig,
			int encodingFormat,
			String appTag)
		throws IllegalStateException
	{
		int minSize;	// Minimum size reported for track
		mAppTag = appTag;
		mFile = null;
		mLoop = false;
		mAutokill = false;
		mVolume = 1.0f;
		mLVolume = 1.f;
		mRVolume = 1.f;
		mState = STATE_STOPPED;
		mFinished = false;
		mDataOffset = 0;
		// Both error codes are negative and abort construction; any other non-positive size falls
		// back to an estimate below.
		if ((minSize = AudioTrack.getMinBufferSize(sampleRate, 
		                                           channelConfig, 
		                                           encodingFormat)) == AudioTrack.ERROR ||
		    minSize == AudioTrack.ERROR_BAD_VALUE)
        {
		    throw new IllegalStateException(
	            "Unable to determine minimum buffer size for AudioTrack (" + minSize + ")");
        }
		
		// Fall back to an estimate when no usable size is reported
		if (minSize <= 0)
		{
		    minSize = guessMinimumBufferSize(sampleRate, channelConfig, encodingFormat);
		}
		
		// The buffer is 4x the minimum on API 14 and later, 2x before. For example, a minimum of
		// 4096 bytes gives 16384 or 8192. mZeros has the same size, so one writeZeros() covers a
		// whole buffer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
		    mBufferSize = minSize * 4;
		}
		else
		{
		    mBufferSize = minSize * 2;
		}
		mZeros = new byte[mBufferSize];
		Log.d(mAppTag, "Constructing audio clip with buffer of size " + mBufferSize + " bytes");
		try
		{
    		// The track is started once and is not paused or stopped until release(). pause() and
    		// stop() only change mState, and update() then feeds silence instead of data.
    		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
    			                sampleRate,
    			                channelConfig,
    			                encodingFormat,
    			                mBufferSize,
    			                AudioTrack.MODE_STREAM);
    		if (mTrack.getState() != AudioTrack.STATE_INITIALIZED)
    		{
    			throw new IllegalStateException("AudioTrack in invalid state " + mTrack.getState());
    		}
    		mTrack.play();
		} catch (IllegalArgumentException e)
		{
			Log.e(mAppTag,
			      "ERROR: Unable to create AudioTrack with rate " + sampleRate +
			      ", channelConfig " + channelConfig +
			      ", encoding " + encodingFormat,
			      e);
			// mTrack is still null if the AudioTrack constructor threw; the original cause is not
			// kept in the rethrown exception.
			if (mTrack != null) mTrack.release();
			throw new IllegalStateException();
		} catch (IllegalStateException e)
		{
			mTrack.release();
			throw e;
		}
		// A new clip starts free: update() streams no data until its owner clears available.
		available = true;
	}

    /**
     * Guesses the minimum buffer size for the specified AudioTrack parameters.
     * @param sampleRate the sample rate of the AudioTrack
     * @param channelConfig the channel configuration of the AudioTrack
     * @param encodingFormat the sound encoding format
     * @return an estimate for the mimimum buffer size
     */
    private int guessMinimumBufferSize(int sampleRate,
                                       int channelConfig,
                                       int encodingFormat)
    {
        int size;
        int bpf = 1;

        // Determine bytes per sample
        switch (encodingFormat)
        {
        case AudioFormat.ENCODING_PCM_16BIT:
            bpf = 2;
            break;
        
        // default falls through into the 8-bit case, so unknown encodings count as one byte per
        // sample.
        default:
        case AudioFormat.ENCODING_PCM_8BIT:
        case AudioFormat.ENCODING_INVALID:
            bpf = 1;
            break;
        }
        
        // Determine number of channels
        switch (channelConfig)
        {
        // Mono and any unlisted channel mask count as one channel.
        default:
            bpf *= 1;
            break;

        case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
        case AudioFormat.CHANNEL_OUT_STEREO:
            bpf *= 2;
            break;

        case AudioFormat.CHANNEL_OUT_QUAD:
            bpf *= 4;
            break;

        case AudioFormat.CHANNEL_OUT_SURROUND: // treated as eight channels
            bpf *= 8;
            break;                 
        }
        
        // Determine bytes per second
        if (sampleRate <= 11025)
        {
            bpf *= 1;
        } 
        else if (sampleRate <= 22050)
        {
            bpf *= 2;
        }
        else
        {
            bpf *= 4;
        }
        
        // For example, 16-bit stereo at 22050 Hz gives 2 * 2 * 2 * 1024 = 8192 bytes, and 8-bit
        // mono at 11025 Hz gives 1024.
        size = bpf * 1024;
        return size;
    }
	
    /**
     * Helper function used to write data to the AudioTrack, filling the buffer
     * up with as much as possible up to the maximum number of bytes specified.
     * Returns the number of bytes written, or raises an IOException.
     * 
     * @param numBytes the maximum number of bytes to write to track
     * @return the number of bytes written
     * @throws IOException 
     */
    private int writeData(int numBytes) throws IOException
    {
		// Returns 0 without writing when numBytes is not positive or the read offset is already at
		// the end of the data.
		int bytesWritten = 0;
		int bytesToWrite;	// Number of bytes to write in this write() call
		if (numBytes > 0)
		{
			// Determine number of bytes that need to be written to track buffer
			bytesToWrite = mFile.mDesc.dataSize - mDataOffset;
			
			// Only write as much data as will fit into the audio buffer
			if (bytesToWrite > mBufferSize) bytesToWrite = mBufferSize;
			
			// Only write as much data as is being requested at any one time
			if (bytesToWrite > numBytes) bytesToWrite = numBytes;
			if (bytesToWrite != 0)
			{
    			// mData holds the whole file, so the descriptor's dataOffset is added to skip the
    			// header.
    			bytesWritten = mTrack.write(mFile.mData, mFile.mDesc.dataOffset +
    			                            mDataOffset, bytesToWrite);
	            // These two error codes become an IOException; update() then autokills and stops
	            // the clip.
	            if (bytesWritten == AudioTrack.ERROR_INVALID_OPERATION ||
	                bytesWritten == AudioTrack.ERROR_BAD_VALUE)
	            {
	                throw new IOException(
	                    (bytesWritten == AudioTrack.ERROR_INVALID_OPERATION ?
	                     "ERROR_INVALID_OPERATION" :
	                     "ERROR_BAD_VALUE") +
	                    " encountered while attempting to write " +
	                    bytesToWrite + " bytes to audio stream");
	            }
			}
       }
       return bytesWritten;
    }

    /**
     * Writes a full buffer of zeros into the audio track buffer.
     */
    private void writeZeros()
    {
        writeZeros(mZeros.length);
    }

    /**
     * Writes zeros into the audio track buffer, up to the specified number
     * of bytes.
     * 
     * @param maxSize the maximum size of data to write out to the AudioTrack
     */
    private void writeZeros(int maxSize)
    {
        if (maxSize > 0)
        {
            // Writes at most one buffer of zeros per call, however large maxSize is.
            int bytesWritten = mTrack.write(
                mZeros, 0,
                Math.min(mZeros.length, maxSize));
            if (bytesWritten == AudioTrack.ERROR_INVALID_OPERATION ||
                bytesWritten == AudioTrack.ERROR_BAD_VALUE)
            {
                // Can't do anything to recover it here, so mark for GC
                Log.e(mAppTag, "ERROR: Unable to write zeros to audio stream");
                // Autokill makes stop() drop the data source and mark the clip available.
                mAutokill = true;
                stop();
            }
        }
    }

    /**
     * Whether or not the audio clip has finished and is ready to be released
     * (or restarted). Returns true at most once per stop. If autokill
     * is true and this function returns true, then the game engine should
     * release this track.
     * 
     * @return true if wave file has finished playing.
     */
    public boolean finished()
    {
        boolean finished = false;
        // Read-and-clear: returns true once per stop, then false until the clip is stopped again
        // from a playing or paused state.
        if (mFinished)
        {
            mFinished = false;
            finished = true;
        }
        return finished;
    }
    
	/**
	 * Returns the current state of the clip. This is either STATE_STOPPED,
	 * STATE_PLAYING, or STATE_PAUSED.
	 * 
	 * @return the current state of the clip
	 */
    public final int getState()
    {
    	return mState;
    }
    
    /**
     * If a pause is requested, and the current state is STATE_PLAYING, will
     * pause the clip and set the current state to STATE_PAUSED. If a pause is
     * not requested and the current state is STATE_PAUSED, will resume play at
     * the current offset and set the current state to STATE_PLAYING.
     * 
     * @param doPause true if a pause is requested, false otherwise
     */
    public void pause(boolean doPause)
    {
    	// Only moves between PLAYING and PAUSED. mDataOffset is kept, so a resume continues where
    	// it left off; a stopped clip is unaffected.
    	if (doPause && mState == STATE_PLAYING)
    	{
    		mState = STATE_PAUSED;
    	}
    	else if (!doPause && mState == STATE_PAUSED)
    	{
    		mState = STATE_PLAYING;
    	}
    }
    
    /**
     * Instructs clip to start/restart playing from the beginning of the current
     * data source, at the specified audio level.
     * 
     * @param volume the volume to play at
     * @param loop true to loop, false otherwise
     */
    public void play(float volume, boolean loop)
    {
    	if (mFile == null)
    	{
    		Log.e(mAppTag, "ERROR: Attempting to play audio clip with no data source");
    	}
    	else
    	{
	    	setVolume(volume);
    		// Restarts from offset 0 even if already playing; available is left as it is.
    		mState = STATE_PLAYING;
    		mLoop = loop;
    		mDataOffset = 0;
    	}
    }
    
    /**
     * Releases reference to data source (decrements reference count if a data
     * source was set) and releases system resources associated with audio track
     * being managed. After calling release(), the audio clip should not be used
     * (and should get garbage collected).
     */
    public void release()
    {
    	// stop() must come first because setDataSrc() ignores calls on a non-stopped clip, which
    	// would leave the file's reference held. After release(), supports() returns false and
    	// methods that touch mTrack throw NullPointerException.
    	stop();
    	setDataSrc(null);
    	mTrack.stop();
    	mTrack.release();
    	mTrack = null;
    }

    /**
     * Sets the current data source for the audio clip.
     * 
     * @param file the wave file to target as the data source for the audio clip
     */
	public void setDataSrc(WaveFile file)
	{
		if (mState != STATE_STOPPED)
		{
			Log.e(mAppTag, "ERROR: Attempting to change data source on non-stopped audioclip");
		}
		else
		{
			// An unsupported file is replaced by null, so the current source is dropped rather
			// than kept.
			if (!supports(file)) {
				Log.e(mAppTag, "ERROR: Attempted to set invalid wave file as data source for audio clip");
				file = null;
			}
			// Setting the same file again leaves its reference count unchanged.
			if (file != mFile)
			{
				if (mFile != null)
				{
					mFile.decRef();
				}
				if (file != null)
				{
					file.incRef();
				}
				mFile = file;
			}
		}
	}
	
	/**
	 * Sets the left and right channel volumes. Negative values are clamped
	 * to 0.0; the result is scaled by the clip volume.
	 * 
	 * @param lVol left channel volume (0.0->1.0)
	 * @param rVol right channel volume (0.0->1.0)
	 */
	public void setPan(float lVol,
			           float rVol)
	{
		// There is no upper clamp here, unlike setVolume(). Track gain is clip volume times
		// channel volume. For example, volume 0.5 with pan 1.0/0.2 gives 0.5/0.1.
		if (rVol < 0.0f) { rVol = 0.0f; }
		if (lVol < 0.0f) { lVol = 0.0f; }
		mLVolume = lVol;
		mRVolume = rVol;
    	mTrack.setStereoVolume(mVolume*mLVolume, mVolume*mRVolume);
	}
	
	/**
	 * Sets the current playback volume for the audio clip.
	 * 
	 * @param volume the volume to play at (0.0->1.0)
	 */
	public void setVolume(float volume)
	{
		if (volume < 0.0f) { volume = 0.0f; }
		if (volume > 1.0f) { volume = 1.f; }
		
		// Pan values are kept, so the new volume rescales the existing balance.
		mVolume = volume;
    	mTrack.setStereoVolume(mVolume*mLVolume, mVolume*mRVolume);
	}
	
	/**
	 * Stops clip playback and places it in STATE_STOPPED state (with offet 0).
	 * If autokill flag is set, will also free up data source (unreference it)
	 * and set available to true.
	 */
	public void stop()
	{
        // Only flag finished when stopping from a playing or paused state
        if (mState != STATE_STOPPED)
        {
            mFinished = true;
        }
		// The state must be STOPPED before setDataSrc(null) below, or the source would not be
		// released.
		mState = STATE_STOPPED;
		mDataOffset = 0;
		if (mAutokill)
		{
		    // The reset volumes reach the track only on the next setVolume() or setPan(), for
		    // example through play().
		    mLVolume = mRVolume = mVolume = 1.0f;
			setDataSrc(null);
			available = true;
		}
	}
	
	/** 
	 * An instance of the AudioClip class is a specific implementation of an
	 * audio clip that can support specific attributes of a wave file (sample
	 * rate, stereo, etc.). This function can be used to determine if a specific
	 * audio clip can be used for specific parameters.
	 * 
	 * @param sampleRate the required sample rate
	 * @param channelConfig the required channel configuration
	 * @param encodingFormat the required encoding format
	 * @return true if clip can run the specified wave file data, false if not
	 */
	@SuppressWarnings("deprecation")
	public final boolean supports(int sampleRate,
			int channelConfig,
			int encodingFormat)
	{
		if (mTrack == null) return false;
		return (mTrack.getSampleRate() == sampleRate &&
				mTrack.getChannelConfiguration() == channelConfig &&
				mTrack.getAudioFormat() == encodingFormat);
	}

	/** 
	 * An instance of the AudioClip class is a specific implementation of an
	 * audio clip that can support specific attributes of a wave file (sample
	 * rate, stereo, etc.). This function can be used to determine if a specific
	 * audio clip can be used for a particular wave file.
	 * 
	 * @param file the wave file to support
	 * @return true if clip can run the wave file, false if not
	 */
	public final boolean supports(WaveFile file)
	{
		// Null is always accepted, so a source can be cleared whatever the track's format.
		return (file == null ||
				supports(file.mDesc.rate, file.channelConfig, file.encodingFormat));
	}
	
	/**
	 * Displays debug information about the current play offset of the data
	 * source within the audio file.
	 */
	@Override
	public String toString()
	{
		String s = "";
		WaveFile file = mFile;
		
		// File
		s += "File: " + (file == null ? "<unknown>" : file.mDesc.name);
		
		// Play state
		s += " State: " +
			(mState == STATE_PLAYING ? "PLAYING" : 
				 (mState == STATE_STOPPED ? "STOPPED" : "PAUSED"));
		
		// Looping and autokill
		s += " loop: " + mLoop + " autokill: " + mAutokill;
		
		// Current offset in file
		s += " offset: " + mDataOffset + (file == null ? "" : (" of " + file.mDesc.dataSize));
		
		// Buffer size
		s += " buf size: " + mBufferSize;
		
		return s;
	}
	
	/**
	 * Function called by audio thread to make sure any real-time audio streams
	 * stay updated with the audio track. If the clip is stopped or paused,
	 * silence is written to the track. If the clip is playing, data is written
	 * until the buffer is full or the end of the data is reached. If there is
	 * no more data (ie, loop == false and end of data has been reached), then
	 * the rest of the buffer will be zeroed out and the clip will be stopped.
	 */
	public void update()
	{
        // A free clip in PLAYING state writes nothing. Stopped or paused clips keep the running
        // track fed with silence.
        if (available || mState != STATE_PLAYING)
        {
            if (mState == STATE_STOPPED)
            {
                writeZeros();
            }
            else if (mState == STATE_PAUSED)
            {
                writeZeros();
            }
        }
        else try
		{
			// One call writes up to one buffer of data; a looping clip shorter than the buffer
			// wraps within the same call.
			int bytesToWrite = mBufferSize;
			int bytesWritten;
			while (bytesToWrite > 0)
			{
				bytesWritten = writeData(bytesToWrite);
				
				// Advance past the bytes just written
				mDataOffset += bytesWritten;
				bytesToWrite -= bytesWritten;
				if (mDataOffset >= mFile.mDesc.dataSize)
				{
					// If looping, rewind to the beginning and keep loading data
					if (mLoop)
					{
						mDataOffset = 0;
					}
					else
					{
						// Pads the rest of the buffer with silence before stopping at the end of a
						// non-looping clip.
						writeZeros(bytesToWrite);
						stop();
						break;
					}
				}
				else
				{
					// Not yet at the end: whatever the track did not take is padded with silence
					// until the next update.
					writeZeros(bytesToWrite);
					return;
				}
			}
		}
		catch (IOException e)
		{
			Log.e(mAppTag, "ERROR: Unable to write data to audio stream", e);
			// Same recovery as writeZeros(): autokill so that stop() frees the clip.
			mAutokill = true;
			stop();
		}
	}
}
