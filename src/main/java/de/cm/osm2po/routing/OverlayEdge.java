package de.cm.osm2po.routing;

/**
 * A part of an edge of the base graph that a path through an {@link OverlayGraph} covers:
 * the base edge's index plus the covered part as fractions of its length from its source.
 */
public class OverlayEdge {

  private final int edgeIdx;
  private final double fromFraction;
  private final double toFraction;
  private final double[] geometry;
  private final float km;
  private final float h;

  OverlayEdge(int edgeIdx, double fromFraction, double toFraction, double[] geometry, float km, float h) {
    this.edgeIdx = edgeIdx;
    this.fromFraction = fromFraction;
    this.toFraction = toFraction;
    this.geometry = geometry;
    this.km = km;
    this.h = h;
  }

  /**
   * @return the index of the edge in the base graph (for its name, way id, kmh, clazz, flags)
   */
  public int getEdgeIdx() {
    return edgeIdx;
  }

  /**
   * @return where the covered part starts, 0 = the base edge's source
   */
  public double getFromFraction() {
    return fromFraction;
  }

  /**
   * @return where the covered part ends, 1 = the base edge's target
   */
  public double getToFraction() {
    return toFraction;
  }

  /**
   * @return the covered part's geometry as lat, lon pairs <code>{lat0, lon0, lat1, lon1, ...}</code>
   *     in driving direction
   */
  public double[] getGeometry() {
    return geometry;
  }

  /**
   * @return the km cost of the covered part
   */
  public float getKm() {
    return km;
  }

  /**
   * @return the hours cost of the covered part
   */
  public float getH() {
    return h;
  }
}
