package de.cm.osm2po.primitives;

/**
 * A pair of Vars. Layout: the key, then the value, each in its own layout.
 * Reading fills the key and value instances given to the constructor.
 */
public class VarKeyVal<K extends Var<?>, V extends Var<?>> implements Var<VarKeyVal<K, V>> {

  private final K key;
  private final V val;

  public VarKeyVal(K key, V val) {
    this.key = key;
    this.val = val;
  }

  public K getKey() {
    return key;
  }

  public V getVal() {
    return val;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    key.writeToStream(outStream);
    val.writeToStream(outStream);
  }

  @Override
  public VarKeyVal<K, V> readFromStream(InStream inStream) {
    key.readFromStream(inStream);
    val.readFromStream(inStream);
    return this;
  }

  @Override
  public String toString() {
    return key + "=" + val;
  }
}
