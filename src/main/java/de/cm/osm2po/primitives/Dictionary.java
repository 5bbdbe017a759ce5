package de.cm.osm2po.primitives;

/**
 * Sorted keys, each with an int array, in a {@link RandomAccess}: an {@link IndexRaw} whose
 * record i is entry i (layout there), an entry being the key in K's own layout (e.g. VarString:
 * byte count as unsigned varint, then UTF-8) followed by a {@link VarIntArray} (int count, then
 * the ints). Entries are sorted ascending by K.compareTo (VarString: String.compareTo), keys unique.
 */
public class Dictionary<K extends Var<?> & Comparable<? super K>> {

  private final IndexRaw<VarKeyVal<K, VarIntArray>> index = new IndexRaw<>();

  public void connect(RandomAccess ra) {
    index.connect(ra);
  }

  /**
   * Reads entry i, its key into keyHolder.
   * @return the entry, or null when i is out of range
   */
  public VarKeyVal<K, VarIntArray> fetch(int i, K keyHolder) {
    return index.fetch(i, new VarKeyVal<>(keyHolder, new VarIntArray()));
  }

  /**
   * @return the index of the first entry not below key (the size when there is none)
   */
  public int find(K key) {
    K probe = newKey(key);
    int lo = 0;
    int hi = index.getIndexSize();
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      fetch(mid, probe);
      if (probe.compareTo(key) < 0) {
        lo = mid + 1;
      } else {
        hi = mid;
      }
    }
    return lo;
  }

  /**
   * @return the ints of the entry equal to key, or null
   */
  public int[] get(K key) {
    K probe = newKey(key);
    VarKeyVal<K, VarIntArray> kv = fetch(find(key), probe);
    return null != kv && 0 == probe.compareTo(key) ? kv.getVal().getInts() : null;
  }

  @SuppressWarnings("unchecked")
  private K newKey(K key) {
    try {
      return (K) key.getClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
