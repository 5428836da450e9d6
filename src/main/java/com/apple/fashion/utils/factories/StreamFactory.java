/*
 * Injectable singleton that builds buffered file streams, zip streams and MD5 digests, returning a
 * new object on every call. createMonitoredFileInputStream puts a byte counter on top of the
 * buffered file stream, so _bytesRead counts the bytes handed to the caller, not the bytes fetched
 * from the file.
 */
package com.apple.fashion.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory
{
  @Inject
  public StreamFactory()
  {
  }

  public InputStream createFileInputStream(File file) throws FileNotFoundException
  {
    // Uses BufferedInputStream's default buffer size, and throws FileNotFoundException if the file
    // is missing or cannot be opened.
    return new BufferedInputStream(new FileInputStream(file));
  }
  
  public InputStream createFileInputStream(File file, int size) throws FileNotFoundException
  {
    // size is the buffer size in bytes; a value of zero or less makes BufferedInputStream throw
    // IllegalArgumentException.
    return new BufferedInputStream(new FileInputStream(file), size);
  }
  
  public MonitoredInputStream createMonitoredFileInputStream(File file, int size) throws FileNotFoundException
  {
    return new MonitoredInputStream(this.createFileInputStream(file, size));
  }

  public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException
  {
    // When append is true, writes go after the existing content; when it is false, the file is
    // truncated first.
    return new BufferedOutputStream(new FileOutputStream(file, append));
  }
  
  public OutputStream createFileOutputStream(File file, boolean append, int size) throws FileNotFoundException
  {
    return new BufferedOutputStream(new FileOutputStream(file, append), size);
  }
  
  public ZipInputStream createZipInputStream(InputStream in)
  {
    return new ZipInputStream(in);
  }
  
  public MessageDigest getMD5Digest() throws NoSuchAlgorithmException
  {
    // Throws NoSuchAlgorithmException when no provider offers MD5.
    return MessageDigest.getInstance("MD5");
  }
  
  /**
   * Counts how many bytes have been read from the wrapped stream.
   */
  public static class MonitoredInputStream extends InputStream
  {
    private final InputStream _in;
    /**
     * Held as an int, so a total beyond Integer.MAX_VALUE wraps to a negative number.
     */
    private int _bytesRead = 0;
    
    public MonitoredInputStream(InputStream in) throws FileNotFoundException
    {
      _in = in;
    }

    @Override
    public int read() throws IOException
    {
      int b = _in.read();
      // A value of -1 marks the end of the stream and is not counted.
      if (b != -1)
        _bytesRead++;
      return b;
    }

    @Override
    public int read(byte[] buffer) throws IOException
    {
      int count = _in.read(buffer);
      if (count != -1)
        _bytesRead += count;
      return count;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
      // A read may return fewer bytes than length, or 0 when length is 0; only the count actually
      // returned is added.
      int count = _in.read(buffer, offset, length);
      if (count != -1)
        _bytesRead += count;
      return count;
    }

    @Override
    public void close() throws IOException
    {
      _in.close();
      super.close();
    }

    
  }
}
