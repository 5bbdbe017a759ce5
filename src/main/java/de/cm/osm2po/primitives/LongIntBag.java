package de.cm.osm2po.primitives;

/**
 * A bag of long keys to one or more int values, sorted by key; layout and rules in {@link SortedPairs}.
 */
public class LongIntBag extends SortedPairs implements Var<LongIntBag>, Proto<LongIntBag> {

  public LongIntBag() {
    super(false, true);
  }

  public void add(long key, int val) {
    put(key, val);
  }

  /**
   * @return the first value of key, or Integer.MIN_VALUE when absent
   */
  public int get(long key) {
    return (int) first(key, Integer.MIN_VALUE);
  }

  /**
   * @return the values of key, or null when absent
   */
  public int[] getAll(long key) {
    return ints(all(key));
  }

  @Override
  public LongIntBag readFromStream(InStream inStream) {
    read(inStream);
    return this;
  }
}
