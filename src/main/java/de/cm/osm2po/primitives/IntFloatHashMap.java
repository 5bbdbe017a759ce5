package de.cm.osm2po.primitives;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of int keys to float values. Layout: int n, then n pairs (int key, float value as its IEEE 754 int bits).
 */
public class IntFloatHashMap implements Var<IntFloatHashMap> {

  private final Map<Integer, Float> map = new HashMap<>();

  public void put(int key, float value) {
    map.put(key, value);
  }

  /**
   * @return the value of key, or Float.NaN when absent
   */
  public float get(int key) {
    return map.getOrDefault(key, Float.NaN);
  }

  public int size() {
    return map.size();
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(map.size());
    for (Map.Entry<Integer, Float> e : map.entrySet()) {
      outStream.writeInt(e.getKey());
      outStream.writeInt(Float.floatToIntBits(e.getValue()));
    }
  }

  @Override
  public IntFloatHashMap readFromStream(InStream inStream) {
    map.clear();
    for (int i = inStream.readInt(); i > 0; i--) {
      map.put(inStream.readInt(), Float.intBitsToFloat(inStream.readInt()));
    }
    return this;
  }

  @Override
  public String toString() {
    return map.toString();
  }
}
