package de.cm.osm2po.primitives;

/**
 * Records of one Var type in a {@link RandomAccess}, fetched by their index. The header starts at
 * the read index that {@link #connect(RandomAccess)} finds. Layout (big-endian):
 * <pre>
 * int  n            number of records
 * long offset[n]    start of record i, relative to the header start
 * ...               the records, each in its Var's own layout
 * </pre>
 */
public class IndexRaw<T extends Var<?>> {

  private RandomAccess ra;
  private long start;
  private int size;

  public void connect(RandomAccess ra) {
    this.ra = ra;
    start = ra.getReadIndex();
    size = ra.readInt();
  }

  public int getIndexSize() {
    return size;
  }

  /**
   * Reads record i into obj.
   * @return obj, or null when i is out of range
   */
  public T fetch(int i, T obj) {
    if (i < 0 || i >= size) {
      return null;
    }
    synchronized (ra) {
      ra.setReadIndex(start + 4 + 8L * i);
      ra.setReadIndex(start + ra.readLong());
      obj.readFromStream(ra);
    }
    return obj;
  }
}
