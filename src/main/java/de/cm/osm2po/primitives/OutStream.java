package de.cm.osm2po.primitives;

/**
 * A big-endian stream of bytes to write {@link Var}s into.
 */
public interface OutStream {
  void writeByte(byte b);

  void writeShort(short s);

  void writeInt(int i);

  void writeLong(long l);

  void writeBytes(byte[] buf);

  void close();
}
