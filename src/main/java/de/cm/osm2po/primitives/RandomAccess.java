package de.cm.osm2po.primitives;

/**
 * A {@link RandomRead} that bytes can be appended to.
 */
public interface RandomAccess extends RandomRead, OutStream {
  void writeBytes(byte[] buf, int len);

  /**
   * Drops all content.
   */
  void clear();
}
