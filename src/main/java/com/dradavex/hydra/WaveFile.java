/*
 * Holds a parsed WaveDesc with its file bytes, a unique id from a static counter, and a reference
 * count that AudioClip.setDataSrc raises and lowers. The constructor maps channel count and sample
 * width to AudioFormat constants, using the invalid constants for anything other than mono or
 * stereo 8- or 16-bit PCM.
 */
package com.dradavex.hydra;

import android.media.AudioFormat;

final class WaveFile {
	public static int mNextID = 0;

	public final WaveDesc mDesc;
	public final byte[] mData;
	public int mID;
	public int mRef;
	public final int channelConfig;
	public final int encodingFormat;
	
	public WaveFile(WaveDesc desc, byte[] data) {
		mDesc = desc;
		mData = data;
		mRef = 0;
		mID = mNextID++;
		
		if (mDesc.channels == 1) {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		} else if (mDesc.channels == 2) {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		} else {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_INVALID;
		}
		
		// Average bytes per second divided by frames per second; for 44100 Hz stereo 16-bit,
		// 176400 / 88200 = 2. A zero rate or channel count throws ArithmeticException.
		int bytesPerSample = (mDesc.abps / (mDesc.rate * mDesc.channels));
		if (mDesc.encoding == 1 && bytesPerSample == 1) {
			encodingFormat = AudioFormat.ENCODING_PCM_8BIT;
		} else if (mDesc.encoding == 1 && bytesPerSample == 2) {
			encodingFormat = AudioFormat.ENCODING_PCM_16BIT;
		} else {
			encodingFormat = AudioFormat.ENCODING_INVALID;
		}
	}

	public final int decRef() {
		return --mRef;
	}
	
	public final int getRef() {
		return mRef;
	}
	
	public final int incRef() {
		return ++mRef;
	}
}
