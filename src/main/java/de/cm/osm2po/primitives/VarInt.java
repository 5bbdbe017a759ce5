/*
 * Wraps one int, written and read as four big-endian bytes. The no-argument constructor starts at
 * 0 for readFromStream to fill.
 */
package de.cm.osm2po.primitives;

/**
 * An int (big-endian, 4 bytes).
 */
public class VarInt implements Var<VarInt> {

  private int value;

  public VarInt() {
  }

  public VarInt(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(value);
  }

  @Override
  public VarInt readFromStream(InStream inStream) {
    value = inStream.readInt();
    return this;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
