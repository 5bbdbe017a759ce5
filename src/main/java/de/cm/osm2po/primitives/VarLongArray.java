/*
 * Writes a long array as its int count followed by each value as eight big-endian bytes, and reads
 * it back into a new array of that count.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * An array of long. Layout: int count, then count values (big-endian).
 */
public class VarLongArray implements Var<VarLongArray> {

  private long[] values;

  public VarLongArray() {
    this(new long[0]);
  }

  public VarLongArray(long[] values) {
    this.values = values;
  }

  public long[] getLongs() {
    return values;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(values.length);
    for (long v : values) {
      // Two values take 4 + 2 × 8 = 20 bytes in all.
      outStream.writeLong(v);
    }
  }

  @Override
  public VarLongArray readFromStream(InStream inStream) {
    values = new long[inStream.readInt()];
    for (int i = 0; i < values.length; i++) {
      values[i] = inStream.readLong();
    }
    return this;
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}
