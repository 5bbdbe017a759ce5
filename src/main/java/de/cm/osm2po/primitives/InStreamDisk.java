/*
 * Reads a file front to back through one byte buffer. Every read passes through fill, which
 * refills the buffer only once it is used up, and readIndex counts the bytes consumed so far.
 * IOExceptions are rethrown unchecked.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered sequential reading of a file.
 */
public class InStreamDisk implements InStream {

  private InputStream in;
  private byte[] buf;
  private int bufPos;
  private int bufLen;
  private long readIndex;

  public InStreamDisk(File file) {
    this(file, 0x10000);
  }

  protected InStreamDisk(File file, int bufSize) {
    try {
      in = new FileInputStream(file);
      buf = new byte[bufSize];
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private boolean fill() {
    try {
      if (bufPos < bufLen) {
        return true;
      }
      bufPos = 0;
      bufLen = 0;
      // Repeats while the stream returns 0 bytes, so an empty read is not taken for end of file;
      // only -1 ends it.
      while (0 == bufLen) {
        bufLen = in.read(buf);
      }
      // Resetting bufLen to 0 keeps bufPos equal to bufLen, so the next call tries the stream
      // again.
      if (bufLen < 0) {
        bufLen = 0;
        return false;
      }
      return true;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public byte readByte() {
    if (!fill()) {
      throw new RuntimeException("Unexpected end of stream");
    }
    readIndex++;
    return buf[bufPos++];
  }

  @Override
  public int readBytes(byte[] bytes) {
    int n = 0;
    while (n < bytes.length && fill()) {
      // Copies the smaller of what is still needed and what is buffered, e.g. 10 needed with 4
      // buffered copies 4, and the next pass refills.
      int len = Math.min(bytes.length - n, bufLen - bufPos);
      System.arraycopy(buf, bufPos, bytes, n, len);
      bufPos += len;
      n += len;
    }
    readIndex += n;
    return n;
  }

  @Override
  public void skip(long n) {
    // Stops at end of file, so readIndex grows only by the bytes actually skipped.
    for (long i = 0; i < n && fill(); i++) {
      bufPos++;
      readIndex++;
    }
  }

  @Override
  public long getReadIndex() {
    return readIndex;
  }

  @Override
  public boolean isEof() {
    return !fill();
  }

  @Override
  public void close() {
    try {
      in.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
