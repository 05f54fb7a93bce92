/*
 * Runs one sound voice on its own thread: each AudioClip owns a streaming AudioTrack with a fixed
 * rate, channel layout and encoding, and only wave files that match those can become its data
 * source. run repeatedly calls update, which writes up to one buffer of wave data or silence, then
 * drains the command queue under its lock, so commands take effect between buffers. Other threads
 * reach the clip through addCommand, streamID, setDataSrc, quit and the public flags. The track
 * keeps playing while the clip is stopped or paused and is fed zeros, and stop reports finished
 * streams to SoundMan.onSoundCompletion.
 */
package com.dradavex.hydra.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;

/* package */ final class AudioClip implements Runnable {
	public static enum CommandType {
		PLAY, STOP, PAUSE, UNLOAD, VOLUME, PITCH, LOOP, PAN 
	}
	/**
	 * Queued instruction. PLAY reads mfVal as volume and mbVal as loop; PAUSE and UNLOAD read
	 * mbVal; VOLUME reads mfVal; PAN reads mfVal and mfVal2 as left and right gain; STOP reads
	 * only the id.
	 */
	public static final class Command {
		final CommandType mCommand;
		final int mID;
		final float mfVal;
		final float mfVal2;
		final boolean mbVal;

		Command(CommandType command, int id) {
			mCommand = command;
			mID = id;
			mfVal = 0;
			mfVal2 = 0;
			mbVal = false;
		}
		
		Command(CommandType command, int id, boolean bVal) {
			mCommand = command;
			mID = id;
			mfVal = 0;
			mfVal2 = 0;
			mbVal = bVal;
		}

		Command(CommandType command, int id, float fVal) {
			mCommand = command;
			mID = id;
			mfVal = fVal;
			mfVal2 = 0;
			mbVal = false;
		}
		
		Command(CommandType command, int id, float fVal, float fVal2) {
			mCommand = command;
			mID = id;
			mfVal = fVal;
			mfVal2 = fVal2;
			mbVal = false;
		}
		Command(CommandType command, int id, float fVal, boolean bVal) {
			mCommand = command;
			mID = id;
			mfVal = fVal;
			mfVal2 = 0;
			mbVal = bVal;
		}
		
	}
	
	private final SoundMan mSoundMan;
	private final int mRate;
	private final int mEncodingFormat;
	private final int mChannelConfig;
	private final byte[] mZeros;
	private final int mBufferSize;
	private final String mAppTag;
	
	private AudioTrack mTrack;
	private WaveFile mFile;
	
	/**
	 * Holds AudioTrack PLAYSTATE constants, but tracks the clip's own state rather than the
	 * track's.
	 */
	private int mState;
	/**
	 * Byte position within the data chunk, added to the descriptor's dataOffset when writing.
	 */
	private int mDataOffset;
	/**
	 * Holds -1 until the first PLAY; after that it keeps the last played id, even through stop.
	 */
	private int mStreamID;
	private volatile boolean mRunning;
	private LinkedList<Command> mCommands;

	private float mVolume;
	private float mLVolume;
	private float mRVolume;
	
	/**
	 * True while the clip is free for a new sound; set at construction and again when an autokill
	 * stop detaches the file.
	 */
	public volatile boolean available;
	public boolean mLoop;
	/**
	 * When set, the next stop resets the volumes, drops the data source and marks the clip
	 * available.
	 */
	public boolean mAutokill;
	
	public AudioClip(SoundMan soundMan, int rate, int channelConfig, int encodingFormat, String appTag) throws IllegalStateException {
		int bufferSize;

		mSoundMan = soundMan;
		mAppTag = appTag;

		mRate = rate;
		mChannelConfig = channelConfig;
		mEncodingFormat = encodingFormat;
		
		mFile = null;
		mLoop = false;
		mAutokill = false;
		mVolume = 1.0f;
		mLVolume = 1.0f;
		mRVolume = 1.0f;
		
		mState = AudioTrack.PLAYSTATE_STOPPED;
		mDataOffset = 0;
		mStreamID = -1;
		
		// Calculate the minimum buffer size given the wave file parameters, 
		// doubling it
		bufferSize = AudioTrack.getMinBufferSize(rate, channelConfig, encodingFormat);
		// Both error codes abort construction; any other non-positive result falls back to
		// guessMinimumBufferSize.
		if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
			throw new IllegalStateException("Unable to determine minimum buffer size for AudioTrack (" + bufferSize + ")");
		} 
		if (bufferSize <= 0) {
			bufferSize = guessMinimumBufferSize(rate, channelConfig, encodingFormat);
		}
		// Doubles the minimum, so 4096 becomes 8192; each update writes at most this many bytes.
		mBufferSize = bufferSize * 2;
		
		// Create a buffer of zeros to write to the stream whenever we're not 
		// playing to ensure that there are no pops due to end of writes. 
		mZeros = new byte[mBufferSize];
		
		Log.d(mAppTag, "Constructing audio clip with buffer of size " + mBufferSize + " bytes");
		
		// The track starts playing at once and stays playing until release; silence is written
		// whenever no sound is playing.
		acquireAudioTrack();

		mCommands = new LinkedList<Command>();
		mRunning = true;
		
		available = true;
	}
	
	/**
	 * Wraps constructor failures as IllegalStateException and releases any track created before
	 * rethrowing; an uninitialized track also counts as a failure.
	 */
	private void acquireAudioTrack() throws IllegalStateException {
		try {
			mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mRate, mChannelConfig, mEncodingFormat, mBufferSize, AudioTrack.MODE_STREAM);
			if (mTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				throw new IllegalStateException("AudioTrack in invalid state " + mTrack.getState());
			}
			mTrack.play();
		} catch (IllegalArgumentException e) {
			Log.e(mAppTag, "ERROR: Unable to create AudioTrack with rate " + mRate + ", channelConfig " + mChannelConfig + ", encoding " + mEncodingFormat, e);
			if (mTrack != null) {
				mTrack.release();
			}
			throw new IllegalStateException();
		} catch (IllegalStateException e) {
			mTrack.release();
			throw e;
		}
	}
	
	private int getState() {
		return mState;
	}
	
	private int getStreamID() {
		return mStreamID;
	}
	
	/**
	 * Multiplies bytes per sample by the channel count, then by 1, 2 or 4 depending on the rate
	 * band, then by 1024. For 16-bit stereo at 44100 Hz this gives 2 * 2 * 4 * 1024 = 16384; for
	 * 8-bit mono at 8000 Hz it gives 1024.
	 */
	private static int guessMinimumBufferSize(int rate, int channelConfig, int encodingFormat) {
		int bytesPerSample = 1;
		switch (encodingFormat) {
			case AudioFormat.ENCODING_PCM_16BIT:
				bytesPerSample = 2;
				break;
			case AudioFormat.ENCODING_PCM_8BIT:
			default:
				bytesPerSample = 1;
				break;
		}
		
		int bytesPerPeriod = bytesPerSample;		
		switch (channelConfig) {
			case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
			case AudioFormat.CHANNEL_OUT_STEREO:
				bytesPerPeriod *= 2;
				break;
			case AudioFormat.CHANNEL_OUT_QUAD:
				bytesPerPeriod *= 4;
				break;
			case AudioFormat.CHANNEL_OUT_SURROUND:
				bytesPerPeriod *= 8;
				break;
			case AudioFormat.CHANNEL_CONFIGURATION_MONO:			
			case AudioFormat.CHANNEL_OUT_MONO:
			default:
				bytesPerPeriod *= 1;
				break;
		}
		// Scale up for higher sample rates
		int ms = 0;
		if (rate <= 11025) {
			ms = 1;
		} else if (rate <= 22050) {
			ms = 2;
		} else {
			ms = 4;
		}
		bytesPerPeriod *= ms;
		
		int ret = bytesPerPeriod * 1024;
		
		return ret;
	}
	
	/**
	 * Only PLAYING becomes PAUSED and only PAUSED becomes PLAYING; a stopped clip is unaffected.
	 */
	private void pause(boolean paused) {
		if (paused && mState == AudioTrack.PLAYSTATE_PLAYING) {
			mState = AudioTrack.PLAYSTATE_PAUSED;
		} else if (!paused && mState == AudioTrack.PLAYSTATE_PAUSED) {
			mState = AudioTrack.PLAYSTATE_PLAYING;
		}
	}
	
	/**
	 * Restarts from the beginning of the data each time; with no data source it logs and leaves
	 * the state, volume and stream id unchanged.
	 */
	private void play(int id, float volume, boolean loop) {
		if (mFile == null) {
			Log.e(mAppTag, "ERROR: Attempting to play audio clip with no data source");
			return;
		}

		setVolume(volume);
		mState = AudioTrack.PLAYSTATE_PLAYING;
		mLoop = loop;
		mDataOffset = 0;
		mStreamID = id;
	}
	
	/**
	 * PLAY and UNLOAD act whatever the id; the others apply only to the current stream, except
	 * that PAUSE with id 0 pauses any clip.
	 */
	private void processCommand(Command command) {
		switch (command.mCommand) {
		case PLAY:
			play(command.mID, command.mfVal, command.mbVal);
			break;
		case STOP:
			if (getStreamID() == command.mID) {
				stop();
			}
			break;
		case PAUSE:
			if (getStreamID() == command.mID || command.mID == 0) { // Allow pausing without having an ID, pauses everything
				pause(command.mbVal);
			}
			break;
		case UNLOAD:
			unload(command.mbVal);
			break;
		case VOLUME:
			if (getStreamID() == command.mID) {
				setVolume(command.mfVal);
			}
			break;
		case PITCH:
			if (getStreamID() == command.mID) {
				Log.d(mAppTag, "WARNING: AudioClip::setPitch() not implemented");
			}
			break;
		case LOOP:
			if (getStreamID() == command.mID) {
				Log.d(mAppTag, "WARNING: AudioClip::setLoop() not implemented");
			}
			break;
		case PAN:
			if (getStreamID() == command.mID) {
				setPan(command.mfVal, command.mfVal2);
			}
			break;
		}
	}
	
	/**
	 * stop runs first because setDataSrc only drops the file's reference on a stopped clip; the
	 * track is released last.
	 */
	private void release() {
		stop();
		setDataSrc(null);
		releaseAudioTrack();
	}
	
	private void releaseAudioTrack() {
		if (mTrack != null) {
			mTrack.stop();
			mTrack.release();
			mTrack = null;
		}
	}
	
	/**
	 * Negative gains become 0, with no upper bound. The final gain is volume times side gain, so
	 * volume 0.5 with gains 1.0 and 0.2 gives 0.5 and 0.1.
	 */
	private void setPan(float lvol, float rvol) {
		if (lvol < 0.0f) {
			lvol = 0.0f;
		}
		if (rvol < 0.0f) {
			rvol = 0.0f;
		}
		mLVolume = lvol;
		mRVolume = rvol;

		// Update the volume
		mTrack.setStereoVolume(mVolume * mLVolume, mVolume * mRVolume);
	}
	
	/**
	 * Clamped to 0..1 and combined with the stored pan gains.
	 */
	private void setVolume(float volume) {
		if (volume < 0.0f) {
			volume = 0.0f;
		}
		if (volume > 1.0f) {
			volume = 1.0f;
		}
		mVolume = volume;

		// Update the volume
		mTrack.setStereoVolume(mVolume * mLVolume, mVolume * mRVolume);
	}

	/**
	 * Only a clip that was playing or paused reports completion, so repeated stops send one
	 * notification. Every caller runs on the clip thread, so the callback does too.
	 */
	private void stop() {
		if (mState != AudioTrack.PLAYSTATE_STOPPED) {
			mSoundMan.onSoundCompletion(getStreamID());
		}
		mState = AudioTrack.PLAYSTATE_STOPPED;
		mDataOffset = 0;
		if (mAutokill) {
			mRVolume = 1.0f;
			mLVolume = 1.0f;
			mVolume = 1.0f;
			setDataSrc(null);
			available = true;
		}
	}
	
	private boolean supports(int rate, int channelConfig, int encodingFormat) {
		// If our audio track is incompatible, we can't have a datasrc
		return mTrack != null &&
			mTrack.getSampleRate() == rate &&
			mTrack.getChannelConfiguration() == channelConfig &&
			mTrack.getAudioFormat() == encodingFormat;
	}
	
	private boolean supports(WaveFile sound) {
		// A null wave file is always accepted
		return sound == null || supports(sound.mDesc.rate, sound.channelConfig, sound.encodingFormat);
	}
	
	/**
	 * A playing clip unloaded without immediate keeps playing, and the autokill stop frees it when
	 * its data ends.
	 */
	private void unload(boolean immediate) {
		// Set the sound to no longer loop, and will die when done playing.
		//
		// Autokill means that we can be the victim of the collision
		mLoop = false;
		mAutokill = true;
		if (immediate || getState() != AudioTrack.PLAYSTATE_PLAYING) {
			stop();
		}
	}
	
	private void update() {
		try {
			// Silence is written only in the stopped or paused state.
			if (available || mState != AudioTrack.PLAYSTATE_PLAYING) {
				if (mState == AudioTrack.PLAYSTATE_STOPPED) {
					writeZeros();
				} else if (mState == AudioTrack.PLAYSTATE_PAUSED) {
					writeZeros();
				}
				return;
			}

			// Fills one buffer's worth. With dataSize 10000, offset 8000 and buffer 4096, 2000
			// data bytes are written. Without loop, 2096 zeros follow and the clip stops; with
			// loop, the offset wraps to 0 and the next 2096 bytes come from the start.
			int available = mBufferSize;
			while (available > 0) {
				int written = writeData(available);
				mDataOffset += written;
				available -= written;
				if (mDataOffset >= mFile.mDesc.dataSize) {
					if (!mLoop) {
						writeZeros(available);
						stop();
						break;
					} else {
						mDataOffset = 0;
					}
				} else {
					// No more to write - partial write
					writeZeros(available);
					break;
				}
			}
		} catch (IOException e) {
			Log.e(mAppTag, "ERROR: Unable to write data to audio stream", e);
			mAutokill = true;
			stop();
		}
	}
	
	private int writeData(int available) throws IOException {
		int written = 0;
		if (available > 0) {
			// Bytes left in the data chunk, capped by the buffer size and by the space left in
			// this update.
			int toWrite = mFile.mDesc.dataSize - mDataOffset;
			if (toWrite > mBufferSize) {
				toWrite = mBufferSize;
			}
			if (toWrite > available) {
				toWrite = available;
			}
			if (toWrite != 0) {
				written = mTrack.write(mFile.mData, mFile.mDesc.dataOffset + mDataOffset, toWrite);
				if (written == AudioTrack.ERROR_INVALID_OPERATION || written == AudioTrack.ERROR_BAD_VALUE) {
					String err = (written == AudioTrack.ERROR_INVALID_OPERATION? "ERROR_INVALID_OPERATION": "ERROR_BAD_VALUE");
					throw new IOException(err + " encountered while attempting to write " + toWrite + " bytes to audio stream");
				}
			}
		}
		return written;
	}

	private void writeZeros() throws IOException {
		writeZeros(mZeros.length);
	}
	
	private void writeZeros(int available) throws IOException {
		if (available > 0) {
			// Never writes more than the zero buffer holds.
			int written = mTrack.write(mZeros, 0, Math.min(mZeros.length, available));
			if (written == AudioTrack.ERROR_BAD_VALUE || written == AudioTrack.ERROR_INVALID_OPERATION) {
				String err = (written == AudioTrack.ERROR_INVALID_OPERATION? "ERROR_INVALID_OPERATION": "ERROR_BAD_VALUE");
				throw new IOException(err + " encountered while attempting to write zerios to audio stream");
			}
		}
	}
	
	public void addCommand(Command cmd) {
		synchronized (mCommands) {
			try {
				mCommands.add(cmd);
			} catch (IllegalStateException e) {
			}
		}
	}
	
	/**
	 * The loop ends after its current pass, and run then releases the track on the clip thread.
	 */
	public void quit() {
		mRunning = false;
	}
	
	@Override
	public void run() {

		Log.d(mAppTag, "Starting Audio Clip thread (" + this + ") ...");

		while (mRunning) {
			update();

			// Commands are handled after each update, under the same lock that addCommand and
			// streamID take.
			synchronized (mCommands) {
				while (!mCommands.isEmpty()) {
					Command command = mCommands.remove();
					processCommand(command);
				}
			}

			// Don't hog the cpu.
			Thread.yield();
		}
		Log.d(mAppTag, "Stopping Audio Clip thread (" + this + ") ...");
		
		release();
	}

	/**
	 * Works only on a stopped clip. An unsupported file becomes null, so the current file is
	 * dropped. The old file's count is lowered and the new one's raised; passing the current file
	 * changes nothing.
	 */
	public void setDataSrc(WaveFile dataSrc) {
		if (mState != AudioTrack.PLAYSTATE_STOPPED) {
			// We need this audio clip to be stopped before we do this
			Log.e(mAppTag, "ERROR: Attempting to change data source on non-stopped audioclip");
			return;
		}
		
		// Data source not supported by this audio clip 
		if (!supports(dataSrc)) {
			Log.e(mAppTag, "ERROR: Attempted to set invalid wave file as data source for audio clip");
			dataSrc = null;
		}
		
		if (dataSrc != mFile) {
			if (mFile != null) {
				mFile.decRef();
			}
			if (dataSrc != null) {
				dataSrc.incRef();
			}
			mFile = dataSrc;
		}
	}
	
	/**
	 * Returns true if sid is the current stream; otherwise the pending queue decides.
	 */
	public boolean streamID(int sid) {
		boolean ret = true;
		if (getStreamID() != sid) {
			// The stream ID is also ours if a play command for it is
			// still pending in the queue.
			synchronized (mCommands) {
				ListIterator<Command> iter = mCommands.listIterator();
				// read again under the lock, in case the clip thread has just taken that PLAY
				ret = getStreamID() == sid;
				while (iter.hasNext()) {
					Command command = iter.next();
					if (command.mCommand == AudioClip.CommandType.PLAY && command.mID == sid) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	@Override
	public String toString() {
		String ret = "";
		
		ret += "File: ";
		// Reads mFile once, so the name and the size come from the same file.
		WaveFile wf = mFile;
		if (wf == null) {
			ret += "<unknown>";
		} else {
			ret += wf.mDesc.name;
		}
		
		ret += " State: ";
		if (mState == AudioTrack.PLAYSTATE_PLAYING) {
			ret += "PLAYING";
		} else if (mState == AudioTrack.PLAYSTATE_STOPPED) {
			ret += "STOPPED";
		} else {
			ret += "PAUSED";
		}
		ret += " Stream ID: " + mStreamID;
		ret += " loop: " + mLoop;
		ret += " autokill: " + mAutokill;
		ret += " offset: " + mDataOffset;
		if (wf != null) {
			ret += " of " + wf.mDesc.dataSize;
		}
		ret += " buf size: " + mBufferSize;
		return ret;
	}
	
}
