package de.cm.osm2po.primitives;

/**
 * A bag of int keys to one or more int values, sorted by key; layout and rules in {@link SortedPairs}.
 */
public class IntIntBag extends SortedPairs implements Var<IntIntBag>, Proto<IntIntBag> {

  public IntIntBag() {
    super(true, true);
  }

  public void add(int key, int val) {
    put(key, val);
  }

  /**
   * @return the first value of key, or Integer.MIN_VALUE when absent
   */
  public int get(int key) {
    return (int) first(key, Integer.MIN_VALUE);
  }

  /**
   * @return the values of key, or null when absent
   */
  public int[] getAll(int key) {
    return ints(all(key));
  }

  @Override
  public IntIntBag readFromStream(InStream inStream) {
    read(inStream);
    return this;
  }
}
