/*
 * Wraps one long, written and read as eight big-endian bytes. The no-argument constructor starts
 * at 0 for readFromStream to fill.
 */
package de.cm.osm2po.primitives;

/**
 * A long (big-endian, 8 bytes).
 */
public class VarLong implements Var<VarLong> {

  private long value;

  public VarLong() {
  }

  public VarLong(long value) {
    this.value = value;
  }

  public long getValue() {
    return value;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeLong(value);
  }

  @Override
  public VarLong readFromStream(InStream inStream) {
    value = inStream.readLong();
    return this;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
