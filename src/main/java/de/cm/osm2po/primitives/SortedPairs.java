package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * The common body of the bags: (key, value) pairs sorted by key; the values of one key keep the
 * order they were added in. Added pairs are sorted on the next read or by {@link #sort()}.
 * Layout: int n (number of pairs), then n pairs (key, value) sorted by key, each key and value an
 * int or a long (big-endian) as the bag's name says.
 */
abstract class SortedPairs {

  private final boolean intKeys;
  private final boolean intVals;
  private long[] keys;
  private long[] vals;
  private int n;
  private boolean sorted;

  SortedPairs(boolean intKeys, boolean intVals) {
    this.intKeys = intKeys;
    this.intVals = intVals;
    clear();
  }

  public void clear() {
    keys = new long[16];
    vals = new long[16];
    n = 0;
    sorted = true;
  }

  void put(long key, long val) {
    if (n == keys.length) {
      keys = Arrays.copyOf(keys, n * 2);
      vals = Arrays.copyOf(vals, n * 2);
    }
    // sorted stays true only while keys come in non-decreasing order, so in-order input skips the
    // sort.
    sorted &= 0 == n || keys[n - 1] <= key;
    keys[n] = key;
    vals[n++] = val;
  }

  public void sort() {
    if (!sorted) {
      // The temp arrays are allocated once per sort and shared by all recursion levels.
      mergeSort(0, n, new long[n], new long[n]);
      sorted = true;
    }
  }

  private void mergeSort(int from, int to, long[] tk, long[] tv) {
    if (to - from < 2) {
      return;
    }
    int mid = (from + to) >>> 1;
    mergeSort(from, mid, tk, tv);
    mergeSort(mid, to, tk, tv);
    System.arraycopy(keys, from, tk, from, to - from);
    System.arraycopy(vals, from, tv, from, to - from);
    for (int i = from, l = from, r = mid; i < to; i++) {
      // Ties take the left side, which keeps the values of one key in insertion order.
      int j = r >= to || (l < mid && tk[l] <= tk[r]) ? l++ : r++;
      keys[i] = tk[j];
      vals[i] = tv[j];
    }
  }

  /**
   * @return the number of distinct keys
   */
  public int getSize() {
    sort();
    int size = 0;
    for (int i = 0; i < n; i++) {
      if (0 == i || keys[i] != keys[i - 1]) {
        size++;
      }
    }
    return size;
  }

  private int indexOf(long key) {
    sort();
    int lo = 0;
    // Lower bound: lo ends at the first pair with this key, so first() returns the earliest added
    // value.
    int hi = n;
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      if (keys[mid] < key) {
        lo = mid + 1;
      } else {
        hi = mid;
      }
    }
    return lo < n && keys[lo] == key ? lo : -1;
  }

  long first(long key, long absent) {
    int i = indexOf(key);
    return i < 0 ? absent : vals[i];
  }

  long[] all(long key) {
    int i = indexOf(key);
    if (i < 0) {
      // null, not an empty array, for a missing key.
      return null;
    }
    int j = i;
    while (j < n && keys[j] == key) {
      j++;
    }
    // e.g. put(5,a), put(3,b), put(5,c) sorts to (3,b),(5,a),(5,c), and all(5) is [a, c].
    return Arrays.copyOfRange(vals, i, j);
  }

  static int[] ints(long[] values) {
    return null == values ? null : Arrays.stream(values).mapToInt(v -> (int) v).toArray();
  }

  public void writeToStream(OutStream outStream) {
    sort();
    outStream.writeInt(n);
    for (int i = 0; i < n; i++) {
      write(keys[i], intKeys, outStream);
      write(vals[i], intVals, outStream);
    }
  }

  private static void write(long v, boolean asInt, OutStream outStream) {
    if (asInt) {
      // Int mode keeps only the low 32 bits.
      outStream.writeInt((int) v);
    } else {
      outStream.writeLong(v);
    }
  }

  void read(InStream inStream) {
    clear();
    for (int i = inStream.readInt(); i > 0; i--) {
      long key = intKeys ? inStream.readInt() : inStream.readLong();
      put(key, intVals ? inStream.readInt() : inStream.readLong());
    }
    sort();
  }

  @Override
  public String toString() {
    sort();
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < n; i++) {
      sb.append(0 == i ? "" : ", ").append(keys[i]).append('=').append(vals[i]);
    }
    return sb.append('}').toString();
  }
}
