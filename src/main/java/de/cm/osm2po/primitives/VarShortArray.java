/*
 * Writes a short array as its int count followed by each value as two big-endian bytes, and reads
 * it back into a new array of that count.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * An array of short. Layout: int count, then count values (big-endian).
 */
public class VarShortArray implements Var<VarShortArray> {

  private short[] values;

  public VarShortArray() {
    this(new short[0]);
  }

  public VarShortArray(short[] values) {
    this.values = values;
  }

  public short[] getShorts() {
    return values;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(values.length);
    for (short v : values) {
      // Three values take 4 + 3 × 2 = 10 bytes in all.
      outStream.writeShort(v);
    }
  }

  @Override
  public VarShortArray readFromStream(InStream inStream) {
    values = new short[inStream.readInt()];
    for (int i = 0; i < values.length; i++) {
      values[i] = inStream.readShort();
    }
    return this;
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}
