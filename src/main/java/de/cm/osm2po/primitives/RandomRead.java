package de.cm.osm2po.primitives;

/**
 * An {@link InStream} whose read position can be moved.
 */
public interface RandomRead extends InStream {
  void setReadIndex(long readIndex);
}
