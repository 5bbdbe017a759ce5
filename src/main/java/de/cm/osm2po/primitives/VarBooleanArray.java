/*
 * Serializes a boolean array as an int count followed by one byte per value, and reads it back
 * into a new array.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * An array of booleans. Layout: int count, then one byte a value (1 = true, 0 = false).
 */
public class VarBooleanArray implements Var<VarBooleanArray> {

  private boolean[] values;

  public VarBooleanArray() {
    this(new boolean[0]);
  }

  public VarBooleanArray(boolean[] values) {
    this.values = values;
  }

  public boolean[] getBooleans() {
    return values;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(values.length);
    for (boolean v : values) {
      outStream.writeByte((byte) (v ? 1 : 0));
    }
  }

  @Override
  public VarBooleanArray readFromStream(InStream inStream) {
    // The array is replaced rather than refilled, so an array got earlier from getBooleans keeps
    // its old values.
    values = new boolean[inStream.readInt()];
    for (int i = 0; i < values.length; i++) {
      // Any nonzero byte reads as true, not only 1.
      values[i] = 0 != inStream.readByte();
    }
    return this;
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}
