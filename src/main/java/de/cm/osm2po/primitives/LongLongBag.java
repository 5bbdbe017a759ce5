package de.cm.osm2po.primitives;

/**
 * A bag of long keys to one or more long values, sorted by key; layout and rules in {@link SortedPairs}.
 */
public class LongLongBag extends SortedPairs implements Var<LongLongBag>, Proto<LongLongBag> {

  public LongLongBag() {
    super(false, false);
  }

  public void add(long key, long val) {
    put(key, val);
  }

  /**
   * @return the first value of key, or Long.MIN_VALUE when absent
   */
  public long get(long key) {
    return first(key, Long.MIN_VALUE);
  }

  /**
   * @return the values of key, or null when absent
   */
  public long[] getAll(long key) {
    return all(key);
  }

  @Override
  public LongLongBag readFromStream(InStream inStream) {
    read(inStream);
    return this;
  }
}
