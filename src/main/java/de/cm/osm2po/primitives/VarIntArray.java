/*
 * Writes an int array as its int count followed by each value as four big-endian bytes, and reads
 * it back into a new array of that count.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * An array of int. Layout: int count, then count values (big-endian).
 */
public class VarIntArray implements Var<VarIntArray> {

  private int[] values;

  public VarIntArray() {
    this(new int[0]);
  }

  public VarIntArray(int[] values) {
    this.values = values;
  }

  public int[] getInts() {
    return values;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(values.length);
    for (int v : values) {
      // Three values take 4 + 3 × 4 = 16 bytes in all.
      outStream.writeInt(v);
    }
  }

  @Override
  public VarIntArray readFromStream(InStream inStream) {
    values = new int[inStream.readInt()];
    for (int i = 0; i < values.length; i++) {
      values[i] = inStream.readInt();
    }
    return this;
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}
