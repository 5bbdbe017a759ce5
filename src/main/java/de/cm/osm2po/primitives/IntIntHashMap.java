package de.cm.osm2po.primitives;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of int keys to int values. Layout: int n, then n pairs (int key, int value).
 */
public class IntIntHashMap implements Var<IntIntHashMap> {

  private final Map<Integer, Integer> map = new HashMap<>();

  public void put(int key, int value) {
    map.put(key, value);
  }

  /**
   * @return the value of key, or Integer.MIN_VALUE when absent
   */
  public int get(int key) {
    return map.getOrDefault(key, Integer.MIN_VALUE);
  }

  public int size() {
    return map.size();
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(map.size());
    for (Map.Entry<Integer, Integer> e : map.entrySet()) {
      outStream.writeInt(e.getKey());
      outStream.writeInt(e.getValue());
    }
  }

  @Override
  public IntIntHashMap readFromStream(InStream inStream) {
    map.clear();
    for (int i = inStream.readInt(); i > 0; i--) {
      map.put(inStream.readInt(), inStream.readInt());
    }
    return this;
  }

  @Override
  public String toString() {
    return map.toString();
  }
}
