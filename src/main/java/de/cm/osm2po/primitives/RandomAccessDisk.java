/*
 * Reads a file at any position held in its own readIndex, and appends every write at the file's
 * end, so writing never moves the read position. Each read seeks the RandomAccessFile to readIndex
 * first, because a write leaves the file pointer at the end. IOExceptions become
 * RuntimeExceptions.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file read anywhere and, unless read-only, appended to.
 */
public class RandomAccessDisk implements RandomAccess {

  private RandomAccessFile raf;
  private long readIndex;

  public RandomAccessDisk(File file, boolean readOnly) {
    try {
      // In mode "r", later calls to writeBytes or clear fail with a RuntimeException.
      raf = new RandomAccessFile(file, readOnly ? "r" : "rw");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void writeBytes(byte[] buf, int len) {
    try {
      raf.seek(raf.length());
      raf.write(buf, 0, len);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public byte readByte() {
    try {
      // The index is advanced before the read, so a readByte at the end of the file throws but
      // still leaves the index one further on.
      raf.seek(readIndex++);
      return raf.readByte();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public int readBytes(byte[] buf) {
    try {
      raf.seek(readIndex);
      // read returns -1 at the end of the file, and max turns that into 0 so readIndex does not
      // move back.
      int n = Math.max(0, raf.read(buf));
      readIndex += n;
      return n;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void skip(long n) {
    // Not bounded by the file length; a skip past the end just makes isEof report true.
    readIndex += n;
  }

  @Override
  public long getReadIndex() {
    return readIndex;
  }

  @Override
  public void setReadIndex(long readIndex) {
    this.readIndex = readIndex;
  }

  @Override
  public boolean isEof() {
    try {
      return readIndex >= raf.length();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void clear() {
    try {
      raf.setLength(0);
      readIndex = 0;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() {
    try {
      raf.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
