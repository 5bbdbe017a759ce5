package de.cm.osm2po.primitives;

/**
 * A value that can write itself to and read itself from a stream.
 */
public interface Var<T extends Var<? extends T>> {
  void writeToStream(OutStream outStream);
  T readFromStream(InStream inStream);
}
