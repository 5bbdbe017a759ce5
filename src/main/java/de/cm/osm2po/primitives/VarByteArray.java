/*
 * Writes a byte array as its int length followed by the raw bytes in one writeBytes call. Reading
 * allocates that many bytes and fills them with one readBytes.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * An array of byte. Layout: int count, then count values (big-endian).
 */
public class VarByteArray implements Var<VarByteArray> {

  private byte[] values;

  public VarByteArray() {
    this(new byte[0]);
  }

  public VarByteArray(byte[] values) {
    this.values = values;
  }

  public byte[] getBytes() {
    return values;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(values.length);
    outStream.writeBytes(values);
  }

  @Override
  public VarByteArray readFromStream(InStream inStream) {
    // A new array replaces the old one, so arrays got earlier from getBytes are left unchanged.
    values = new byte[inStream.readInt()];
    inStream.readBytes(values);
    return this;
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}
