package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A growing array of longs that can be turned into a sorted set.
 */
public class LongArray implements Proto<LongArray> {

  private long[] values = new long[16];
  private int size;

  public void push(long value) {
    if (size == values.length) {
      values = Arrays.copyOf(values, size * 2);
    }
    values[size++] = value;
  }

  public long get(int i) {
    return values[i];
  }

  public int size() {
    return size;
  }

  /**
   * Binary search; valid after {@link #shrinkToSet()}.
   */
  public boolean contains(long value) {
    return Arrays.binarySearch(values, 0, size, value) >= 0;
  }

  /**
   * Sorts the values and removes duplicates.
   */
  public void shrinkToSet() {
    Arrays.sort(values, 0, size);
    int n = 0;
    for (int i = 0; i < size; i++) {
      if (0 == n || values[i] != values[n - 1]) {
        values[n++] = values[i];
      }
    }
    size = n;
    values = Arrays.copyOf(values, Math.max(16, n));
  }

  @Override
  public void clear() {
    values = new long[16];
    size = 0;
  }

  @Override
  public String toString() {
    return Arrays.toString(Arrays.copyOf(values, size));
  }
}
