/*
 * Wraps a single byte, written and read as exactly one byte with nothing before it. The
 * no-argument constructor leaves it 0 for readFromStream to fill.
 */
package de.cm.osm2po.primitives;

/**
 * A byte (1 byte).
 */
public class VarByte implements Var<VarByte> {

  private byte value;

  public VarByte() {
  }

  public VarByte(byte value) {
    this.value = value;
  }

  public byte getValue() {
    return value;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeByte(value);
  }

  @Override
  public VarByte readFromStream(InStream inStream) {
    value = inStream.readByte();
    return this;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
