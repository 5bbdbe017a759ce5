package de.cm.osm2po.primitives;

/**
 * A reusable container of type T whose content can be dropped, e.g. by {@link VarBean#clear()}.
 */
public interface Proto<T> {
  /**
   * Empties the content; the same instance is then refilled and reused.
   */
  void clear();
}
