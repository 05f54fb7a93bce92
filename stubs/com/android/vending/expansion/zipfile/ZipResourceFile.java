// Stand-in for Google's APK expansion zip library (ZipResourceFile), which no registry serves: it
// reads the zip's central directory and hands out STORED entries in place, as AssetFileDescriptors.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.zip.ZipEntry;

public class ZipResourceFile
{
  private static final int LOCAL_HEADER_SIG   = 0x04034b50;
  private static final int CENTRAL_HEADER_SIG = 0x02014b50;
  private static final int END_RECORD_SIG     = 0x06054b50;
  private static final int LOCAL_HEADER_SIZE   = 30;
  private static final int CENTRAL_HEADER_SIZE = 46;
  private static final int END_RECORD_SIZE     = 22;
  
  private static final class Entry
  {
    int  method;
    long headerOffset; // of the entry's local header
    long length;       // compressed size, the bytes stored in the file
  }
  
  private final File mFile;
  private final HashMap<String, Entry> mEntries = new HashMap<String, Entry>();
  
  /**
   * Reads the central directory of the zip; throws IOException when the file can't be read or is
   * not a zip.
   */
  public ZipResourceFile(String zipFileName) throws IOException
  {
    mFile = new File(zipFileName);
    RandomAccessFile file = new RandomAccessFile(mFile, "r");
    
    try
    {
      // The end record is the last 22 bytes, followed by a comment of up to 65535 bytes.
      int tailSize = (int) Math.min(file.length(), END_RECORD_SIZE + 0xFFFF);
      ByteBuffer tail = read(file, file.length() - tailSize, tailSize);
      int end = tailSize - END_RECORD_SIZE;
      
      while (end >= 0 && tail.getInt(end) != END_RECORD_SIG)
      {
        end--;
      }
      
      if (end < 0)
      {
        throw new IOException("'" + zipFileName + "' is not a zip file");
      }
      
      int count = tail.getShort(end + 10) & 0xFFFF;
      ByteBuffer dir = read(file, tail.getInt(end + 16) & 0xFFFFFFFFL, tail.getInt(end + 12));
      Charset utf8 = Charset.forName("UTF-8");
      int pos = 0;
      
      for (int i = 0; i < count; i++)
      {
        if (pos + CENTRAL_HEADER_SIZE > dir.limit() || dir.getInt(pos) != CENTRAL_HEADER_SIG)
        {
          throw new IOException("Bad central directory in '" + zipFileName + "'");
        }
        
        int nameLength = dir.getShort(pos + 28) & 0xFFFF;
        int extraLength = dir.getShort(pos + 30) & 0xFFFF;
        int commentLength = dir.getShort(pos + 32) & 0xFFFF;
        
        if (pos + CENTRAL_HEADER_SIZE + nameLength > dir.limit())
        {
          throw new IOException("Bad central directory in '" + zipFileName + "'");
        }
        
        Entry entry = new Entry();
        entry.method = dir.getShort(pos + 10) & 0xFFFF;
        entry.length = dir.getInt(pos + 20) & 0xFFFFFFFFL;
        entry.headerOffset = dir.getInt(pos + 42) & 0xFFFFFFFFL;
        mEntries.put(new String(dir.array(), pos + CENTRAL_HEADER_SIZE, nameLength, utf8), entry);
        
        pos += CENTRAL_HEADER_SIZE + nameLength + extraLength + commentLength;
      }
    }
    finally
    {
      file.close();
    }
  }
  
  private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException
  {
    if (size < 0 || offset + size > file.length())
    {
      throw new IOException("Zip record runs past the end of the file");
    }
    
    byte[] data = new byte[size];
    file.seek(offset);
    file.readFully(data);
    
    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
  }
  
  /**
   * Returns a descriptor over the entry's bytes inside the zip file, or null when there is no such
   * entry or it is compressed (only STORED entries can be read in place).
   */
  public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException
  {
    Entry entry = mEntries.get(assetPath);
    
    if (entry == null || entry.method != ZipEntry.STORED)
    {
      return null;
    }
    
    // The data follows the local header, whose name and extra field lengths may differ from the
    // central directory's.
    long start;
    RandomAccessFile file = new RandomAccessFile(mFile, "r");
    
    try
    {
      ByteBuffer header = read(file, entry.headerOffset, LOCAL_HEADER_SIZE);
      
      if (header.getInt(0) != LOCAL_HEADER_SIG)
      {
        throw new IOException("Bad local header for '" + assetPath + "'");
      }
      
      start = entry.headerOffset + LOCAL_HEADER_SIZE + (header.getShort(26) & 0xFFFF) + (header.getShort(28) & 0xFFFF);
    }
    finally
    {
      file.close();
    }
    
    return new AssetFileDescriptor(ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY), start, entry.length);
  }
}
