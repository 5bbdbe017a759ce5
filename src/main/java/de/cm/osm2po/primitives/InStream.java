package de.cm.osm2po.primitives;

/**
 * A big-endian stream of bytes to read {@link Var}s from.
 */
public interface InStream {
  byte readByte();

  short readShort();

  int readInt();

  long readLong();

  /**
   * Fills the buffer as far as the stream reaches.
   * @return the number of bytes read
   */
  int readBytes(byte[] buf);

  void skip(long n);

  long getReadIndex();

  boolean isEof();

  void close();
}
