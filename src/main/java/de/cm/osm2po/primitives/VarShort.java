/*
 * Wraps one short, written and read as two big-endian bytes. The no-argument constructor starts at
 * 0 for readFromStream to fill.
 */
package de.cm.osm2po.primitives;

/**
 * A short (big-endian, 2 bytes).
 */
public class VarShort implements Var<VarShort> {

  private short value;

  public VarShort() {
  }

  public VarShort(short value) {
    this.value = value;
  }

  public short getValue() {
    return value;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeShort(value);
  }

  @Override
  public VarShort readFromStream(InStream inStream) {
    value = inStream.readShort();
    return this;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
