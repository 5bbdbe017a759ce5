/*
 * Writes the row count, then each row through VarByteArray, so rows may differ in length. Reading
 * builds one VarByteArray per row and keeps its array.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A two-dimensional array of bytes. Layout: int rows, then each row as a {@link VarByteArray}.
 */
public class VarByteArray2D implements Var<VarByteArray2D> {

  private byte[][] values;

  public VarByteArray2D() {
    this(new byte[0][]);
  }

  public VarByteArray2D(byte[][] values) {
    this.values = values;
  }

  public byte[][] getBytes() {
    return values;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(values.length);
    // Each row costs four length bytes plus its content, so rows of 2 and 0 bytes take 4 + (4 + 2)
    // + (4 + 0) = 14 bytes in all.
    for (byte[] row : values) {
      new VarByteArray(row).writeToStream(outStream);
    }
  }

  @Override
  public VarByteArray2D readFromStream(InStream inStream) {
    values = new byte[inStream.readInt()][];
    for (int i = 0; i < values.length; i++) {
      values[i] = new VarByteArray().readFromStream(inStream).getBytes();
    }
    return this;
  }

  @Override
  public String toString() {
    return Arrays.deepToString(values);
  }
}
