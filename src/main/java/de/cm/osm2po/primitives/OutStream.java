package de.cm.osm2po.primitives;

/**
 * A big-endian stream of bytes to write {@link Var}s into.
 */
public interface OutStream {
  void writeByte(byte b);

  default void writeShort(short s) {
    writeByte((byte) (s >> 8));
    writeByte((byte) s);
  }

  default void writeInt(int i) {
    writeShort((short) (i >> 16));
    writeShort((short) i);
  }

  default void writeLong(long l) {
    writeInt((int) (l >> 32));
    writeInt((int) l);
  }

  void writeBytes(byte[] buf);

  void close();
}
