package de.cm.osm2po.routing;

/**
 * A routing point: either on a vertex of the graph, or on a point of an edge (at a fraction of
 * the edge's length from its source). {@link OverlayGraph#insertNode(OverlayNode)} sets its id.
 */
public class OverlayNode {

  private int id;
  /**
   * 0 marks a node on a vertex; edge index 0 is the graph's dummy and never a real edge.
   */
  private final int edgeIdx;
  private final double fraction;
  private final double lat;
  private final double lon;

  /**
   * A node on a vertex.
   */
  public OverlayNode(int vertexId) {
    // The vertex id is the node's id from the start; fraction and position stay 0.
    this(vertexId, 0, 0, 0, 0);
  }

  /**
   * A node on an edge of the base graph at lat, lon, fraction of the edge's length away from its
   * source (0 &lt; fraction &lt; 1).
   */
  public OverlayNode(int edgeIdx, double fraction, double lat, double lon) {
    this(0, edgeIdx, fraction, lat, lon);
  }

  private OverlayNode(int id, int edgeIdx, double fraction, double lat, double lon) {
    this.id = id;
    this.edgeIdx = edgeIdx;
    this.fraction = fraction;
    this.lat = lat;
    this.lon = lon;
  }

  /**
   * @return the vertex id, 0 for a node on an edge not inserted yet
   */
  public int getId() {
    return id;
  }

  void setId(int id) {
    this.id = id;
  }

  public boolean isOnVertex() {
    return 0 == edgeIdx;
  }

  int getEdgeIdx() {
    return edgeIdx;
  }

  double getFraction() {
    return fraction;
  }

  double getLat() {
    return lat;
  }

  double getLon() {
    return lon;
  }
}
