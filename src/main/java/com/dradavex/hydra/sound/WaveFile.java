/*
 * Holds a parsed WAV file's description and its whole byte array, maps its channel count and
 * sample width to AudioFormat constants, and carries an mID stamp and a synchronized reference
 * count that SoundMan uses to choose which cache entries to evict.
 */
package com.dradavex.hydra.sound;

import android.media.AudioFormat;

final class WaveFile
{
  public final WaveDesc mDesc;
  public final byte[]   mData;
  public final int      channelConfig;
  public final int      encodingFormat;
  public int            mID;
  public int            mRef;
  
  public static int mNextID = 0;
  
  public WaveFile(WaveDesc desc, byte[] data)
  {
    mDesc = desc;
    mData = data;
    mRef = 0;
    mID = mNextID++;
    
    if (mDesc.channels == 1)
    {
      channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    }
    else if (mDesc.channels == 2)
    {
      channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    }
    else
    {
      channelConfig = AudioFormat.CHANNEL_CONFIGURATION_INVALID;
    }
    
    // Sample width in bytes comes from the byte rate: 44100 Hz stereo at 176400 bytes per second
    // gives 176400 / 88200 = 2, which with format code 1 is 16-bit PCM.
    int bytesPerSample = mDesc.abps / (mDesc.rate * mDesc.channels);
    
    if (mDesc.encoding == 1 && bytesPerSample == 1) // 8 bit samples
    {
      encodingFormat = AudioFormat.ENCODING_PCM_8BIT;
    }
    else if (mDesc.encoding == 1 && bytesPerSample == 2) // 2 byte, 16 bit samples
    {
      encodingFormat = AudioFormat.ENCODING_PCM_16BIT;
    }
    else
    {
      encodingFormat = AudioFormat.ENCODING_INVALID;
    }
  }
  
  public final synchronized int decRef()
  {
    return --mRef;
  }
  
  public final synchronized int getRef()
  {
    return mRef;
  }
  
  public final synchronized int incRef()
  {
    return ++mRef;
  }
}
