/*
 * Writes the row count, then each row through VarBooleanArray, so every row carries its own length
 * and rows may differ in length. Reading mirrors this with one VarBooleanArray per row.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A two-dimensional array of booleans. Layout: int rows, then each row as a {@link VarBooleanArray}.
 */
public class VarBooleanArray2D implements Var<VarBooleanArray2D> {

  private boolean[][] values;

  public VarBooleanArray2D() {
    this(new boolean[0][]);
  }

  public VarBooleanArray2D(boolean[][] values) {
    this.values = values;
  }

  public boolean[][] getBooleans() {
    return values;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(values.length);
    for (boolean[] row : values) {
      new VarBooleanArray(row).writeToStream(outStream);
    }
  }

  @Override
  public VarBooleanArray2D readFromStream(InStream inStream) {
    // Rows stay null until read. Each row is the very array that its VarBooleanArray read.
    values = new boolean[inStream.readInt()][];
    for (int i = 0; i < values.length; i++) {
      values[i] = new VarBooleanArray().readFromStream(inStream).getBooleans();
    }
    return this;
  }

  @Override
  public String toString() {
    return Arrays.deepToString(values);
  }
}
