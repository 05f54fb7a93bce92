package com.dradavex.hydra.sound;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class WaveDesc
{
  public final String name;
  public int dataOffset;
  public int dataSize;
  public int encoding;
  public int channels;
  public int rate;
  public int abps;
  
  public WaveDesc(String filename)
  {
    name = filename;
  }
  
  /**
   * dataOffset points just past the size field, at the first sample byte. The position then skips
   * the samples, and the pad byte that follows an odd size (a last chunk may leave it out), so
   * parsing can continue with later chunks.
   */
  private void parseDATA(ByteBuffer buffer) throws BufferUnderflowException
  {
    dataSize = buffer.getInt();
    dataOffset = buffer.position();
    ((Buffer) buffer).position(buffer.position() + dataSize);
    if ((dataSize & 1) != 0 && buffer.hasRemaining())
      buffer.get();
  }
  
  private void parseFMT(ByteBuffer buffer) throws BufferUnderflowException
  {
    int chunkSize = buffer.getInt();
    
    encoding = buffer.getShort();
    channels = buffer.getShort();
    rate = buffer.getInt();
    abps = buffer.getInt();
    
    buffer.getShort(); //blockAlign
    buffer.getShort(); //bps

    // A fmt chunk larger than 16 bytes carries a size field followed by that many extra bytes, all
    // of which are skipped.
    if (chunkSize > 16) // Extended format chunk
    {
      int extra_params = buffer.getShort(); //extra_params
      ((Buffer) buffer).position(buffer.position() + extra_params);
    }
  }
  
  private void parseRIFF(ByteBuffer buffer) throws BufferUnderflowException
  {
    buffer.getInt(); // file size (skipped)
    buffer.getInt(); // type; should be "WAVE", but it isn't checked
  }

  private void parseUnknown(ByteBuffer buffer) throws BufferUnderflowException
  {
    int len = buffer.getInt();
    ((Buffer) buffer).position(buffer.position() + len);
    if ((len & 1) != 0 && buffer.hasRemaining())
      buffer.get(); // pad byte
  }
  
  /**
   * Walks the RIFF chunks as little-endian tag/length pairs. Tags it does not know are skipped by
   * their length and pad byte. A truncated chunk turns into an IOException.
   */
  public void parse(byte[] data) throws IOException
  {
    ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    
    try
    {
      // RIFF has no length of its own here; only its two header ints are consumed, so the loop
      // goes straight on to the sub-chunks.
      while (buffer.hasRemaining())
      {
        final int chunkID = buffer.getInt();
        switch (chunkID)
        {
          case 0x46464952: // "RIFF"
            parseRIFF(buffer);
            break;
            
          case 0x20746D66: // "fmt " (with space, and lowercase)
            parseFMT(buffer);
            break;
          
          case 0x61746164: // "data" (lowercase)
            parseDATA(buffer);
            break;
  
          default:
            parseUnknown(buffer);
        }
      }
    }
    catch (BufferUnderflowException | IllegalArgumentException e)
    {
      throw new IOException();
    }
  } 
}
