package de.cm.osm2po.primitives;

/**
 * A long written as unsigned varint: 7 bits a byte, lowest group first, the high bit set on all
 * but the last byte (1 to 10 bytes).
 */
public class VarNum implements Var<VarNum> {

  private long value;

  public VarNum() {
  }

  public VarNum(long value) {
    this.value = value;
  }

  public long getValue() {
    return value;
  }

  public static void writeUnsigned(long value, OutStream outStream) {
    while ((value & ~0x7fL) != 0) {
      outStream.writeByte((byte) (value & 0x7f | 0x80));
      value >>>= 7;
    }
    outStream.writeByte((byte) value);
  }

  public static long readUnsigned(InStream inStream) {
    long value = 0;
    for (int shift = 0;; shift += 7) {
      byte b = inStream.readByte();
      value |= (long) (b & 0x7f) << shift;
      if (b >= 0) {
        return value;
      }
    }
  }

  @Override
  public void writeToStream(OutStream outStream) {
    writeUnsigned(value, outStream);
  }

  @Override
  public VarNum readFromStream(InStream inStream) {
    value = readUnsigned(inStream);
    return this;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
