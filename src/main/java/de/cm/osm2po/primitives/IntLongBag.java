package de.cm.osm2po.primitives;

/**
 * A bag of int keys to one or more long values, sorted by key; layout and rules in {@link SortedPairs}.
 */
public class IntLongBag extends SortedPairs implements Var<IntLongBag>, Proto<IntLongBag> {

  public IntLongBag() {
    super(true, false);
  }

  public void add(int key, long val) {
    put(key, val);
  }

  /**
   * @return the first value of key, or Long.MIN_VALUE when absent
   */
  public long get(int key) {
    return first(key, Long.MIN_VALUE);
  }

  /**
   * @return the values of key, or null when absent
   */
  public long[] getAll(int key) {
    return all(key);
  }

  @Override
  public IntLongBag readFromStream(InStream inStream) {
    read(inStream);
    return this;
  }
}
