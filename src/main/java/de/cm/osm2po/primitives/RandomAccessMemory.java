/*
 * Keeps written bytes in an array that starts at 4 KiB and grows when full; size marks the written
 * end and readIndex the read position.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A growing byte array: written at its end, read anywhere.
 */
public class RandomAccessMemory implements RandomAccess {

  private byte[] bytes = new byte[0x1000];
  private int size;
  private int readIndex;

  @Override
  public void writeBytes(byte[] buf, int len) {
    if (size + len > bytes.length) {
      // Grows to the larger of the needed size and twice the current length. For example, with
      // 4096 bytes in use, writing 10 more grows the array to 8192.
      bytes = Arrays.copyOf(bytes, Math.max(size + len, bytes.length * 2));
    }
    System.arraycopy(buf, 0, bytes, size, len);
    size += len;
  }

  @Override
  public byte readByte() {
    if (readIndex >= size) {
      throw new RuntimeException("Unexpected end of stream");
    }
    return bytes[readIndex++];
  }

  @Override
  public int readBytes(byte[] buf) {
    // Copies at most what lies between readIndex and size, and nothing when readIndex is at or
    // past size.
    int n = Math.max(0, Math.min(buf.length, size - readIndex));
    System.arraycopy(bytes, readIndex, buf, 0, n);
    readIndex += n;
    return n;
  }

  @Override
  public void skip(long n) {
    // Clamped to size, so an oversized skip stops exactly at the end, which is how
    // RandomAccessArray measures its content.
    readIndex = (int) Math.min(size, readIndex + n);
  }

  @Override
  public long getReadIndex() {
    return readIndex;
  }

  @Override
  public void setReadIndex(long readIndex) {
    this.readIndex = (int) readIndex;
  }

  @Override
  public boolean isEof() {
    return readIndex >= size;
  }

  @Override
  public void clear() {
    bytes = new byte[0x1000];
    size = 0;
    readIndex = 0;
  }

  @Override
  public void close() {
  }
}
