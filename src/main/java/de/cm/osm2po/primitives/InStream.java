package de.cm.osm2po.primitives;

/**
 * A big-endian stream of bytes to read {@link Var}s from.
 */
public interface InStream {
  byte readByte();

  default short readShort() {
    return (short) (((readByte() & 0xff) << 8) | (readByte() & 0xff));
  }

  default int readInt() {
    return ((readShort() & 0xffff) << 16) | (readShort() & 0xffff);
  }

  default long readLong() {
    return (((long) readInt()) << 32) | (readInt() & 0xffffffffL);
  }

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
