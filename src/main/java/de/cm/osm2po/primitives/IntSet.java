/*
 * Keeps ints in a TreeSet, whose ascending iteration gives the sorted order that writeToStream
 * emits; readFromStream clears first, so reading replaces the contents.
 */
package de.cm.osm2po.primitives;

import java.util.TreeSet;

/**
 * A set of ints. Layout: int n, then the n ints ascending.
 */
public class IntSet implements Var<IntSet> {

  private final TreeSet<Integer> set = new TreeSet<>();

  /**
   * Returns false and changes nothing when the value is already present.
   */
  public boolean add(int value) {
    return set.add(value);
  }

  public boolean contains(int value) {
    return set.contains(value);
  }

  public int size() {
    return set.size();
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(set.size());
    for (int v : set) {
      outStream.writeInt(v);
    }
  }

  @Override
  public IntSet readFromStream(InStream inStream) {
    set.clear();
    // Duplicate values in the stream collapse into one entry.
    for (int i = inStream.readInt(); i > 0; i--) {
      set.add(inStream.readInt());
    }
    return this;
  }

  @Override
  public String toString() {
    return set.toString();
  }
}
