package de.cm.osm2po.primitives;

/**
 * A {@link RandomRead} that bytes can be appended to.
 */
public interface RandomAccess extends RandomRead, OutStream {
  void writeBytes(byte[] buf, int len);

  @Override
  default void writeBytes(byte[] buf) {
    writeBytes(buf, buf.length);
  }

  @Override
  default void writeByte(byte b) {
    writeBytes(new byte[] {b}, 1);
  }

  /**
   * Drops all content.
   */
  void clear();
}
