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
  public void writeBytes(byte[] buf) {
    writeBytes(buf, buf.length);
  }

  @Override
  public void writeByte(byte b) {
    writeBytes(new byte[] {b}, 1);
  }

  @Override
  public void writeShort(short s) {
    writeBytes(new byte[] {(byte) (s >> 8), (byte) s}, 2);
  }

  @Override
  public void writeInt(int i) {
    writeShort((short) (i >> 16));
    writeShort((short) i);
  }

  @Override
  public void writeLong(long l) {
    writeInt((int) (l >> 32));
    writeInt((int) l);
  }

  @Override
  public byte readByte() {
    try {
      raf.seek(readIndex++);
      return raf.readByte();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public short readShort() {
    return (short) (((readByte() & 0xff) << 8) | (readByte() & 0xff));
  }

  @Override
  public int readInt() {
    return ((readShort() & 0xffff) << 16) | (readShort() & 0xffff);
  }

  @Override
  public long readLong() {
    return (((long) readInt()) << 32) | (readInt() & 0xffffffffL);
  }

  @Override
  public int readBytes(byte[] buf) {
    try {
      raf.seek(readIndex);
      int n = Math.max(0, raf.read(buf));
      readIndex += n;
      return n;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void skip(long n) {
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
