package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A {@link RandomAccessMemory} that is a Var. Layout: int n, then the n bytes of its content.
 */
public class RandomAccessArray extends RandomAccessMemory
    implements Var<RandomAccessArray>, Proto<RandomAccessArray> {

  private byte[] content() {
    long readIndex = getReadIndex();
    setReadIndex(0);
    skip(Integer.MAX_VALUE); // stops at the end: the read index becomes the size
    byte[] bytes = new byte[(int) getReadIndex()];
    setReadIndex(0);
    readBytes(bytes);
    setReadIndex(readIndex);
    return bytes;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    byte[] bytes = content();
    outStream.writeInt(bytes.length);
    outStream.writeBytes(bytes);
  }

  @Override
  public RandomAccessArray readFromStream(InStream inStream) {
    clear();
    byte[] bytes = new byte[inStream.readInt()];
    writeBytes(bytes, inStream.readBytes(bytes));
    return this;
  }

  @Override
  public String toString() {
    return Arrays.toString(content());
  }
}
