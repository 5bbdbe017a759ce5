package de.cm.osm2po.routing;

import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A graph plus routing points on its edges. Each point inserted on an edge becomes a new vertex
 * (ids after the base graph's last vertex) that splits the edge and its twin; {@link #getGraph()}
 * returns a {@link Graph} with these splits, so any router runs on it, and {@link #translatePath}
 * maps its edge indexes back to the covered parts of the base edges.
 */
public class OverlayGraph {

  private final Graph graph;
  private final int nBaseVertices;
  private int nVertices;
  private double[] lats = new double[0];
  private double[] lons = new double[0];
  private int[] transformedEdgeIdxs;

  // base edge index -> (fraction -> vertex id) of the points on it
  private final Map<Integer, TreeMap<Double, Integer>> splits = new HashMap<>();

  // the graph with the splits, and per edge of it: base edge index and covered part
  private Graph overlay;
  private int[] baseEdgeIdxs;
  private double[] fromFractions;
  private double[] toFractions;

  // state while building the overlay graph
  private int[] sources;
  private int[] targets;
  private int[] nLeaving;
  private int head;

  public OverlayGraph(Graph graph) {
    this.graph = graph;
    nBaseVertices = graph.getVertexLats().length - 1;
    nVertices = nBaseVertices;
  }

  /**
   * Sets the node's vertex id: a node on a vertex keeps it, a node on an edge gets a new vertex,
   * or the one of an earlier node at the same point.
   *
   * @return the node
   */
  public OverlayNode insertNode(OverlayNode node) {
    if (node.isOnVertex()) {
      return node;
    }
    int edgeIdx = node.getEdgeIdx();
    double fraction = node.getFraction();
    TreeMap<Double, Integer> split = splits.computeIfAbsent(edgeIdx, k -> new TreeMap<>());
    Integer vertexId = split.get(fraction);
    if (null == vertexId) {
      if (null == transformedEdgeIdxs) {
        transformedEdgeIdxs = graph.createTransformedEdgeIndex();
      }
      int twinIdx = transformedEdgeIdxs[((graph.getEdgeIds()[edgeIdx] & 0x7fffffff) - 1) ^ 1];
      vertexId = ++nVertices;
      split.put(fraction, vertexId);
      splits.computeIfAbsent(twinIdx, k -> new TreeMap<>()).put(1 - fraction, vertexId);
      lats = Arrays.copyOf(lats, nVertices - nBaseVertices);
      lons = Arrays.copyOf(lons, nVertices - nBaseVertices);
      lats[lats.length - 1] = node.getLat();
      lons[lons.length - 1] = node.getLon();
      overlay = null;
    }
    node.setId(vertexId);
    return node;
  }

  /**
   * @return the graph with the inserted vertices, the base graph itself when there are none
   */
  public Graph getGraph() {
    if (splits.isEmpty()) {
      return graph;
    }
    if (null == overlay) {
      buildOverlay();
    }
    return overlay;
  }

  private void buildOverlay() {
    int[] targetIds = graph.getEdgeTargetIds();
    int nBaseEdges = targetIds.length - 2;
    int nNew = nVertices - nBaseVertices;
    int nEdges = nBaseEdges + 2 * nNew; // each new vertex splits two edges
    sources = new int[nEdges];
    targets = new int[nEdges];
    nLeaving = new int[nNew];
    head = 0;
    baseEdgeIdxs = new int[nEdges + 2];
    fromFractions = new double[nEdges + 2];
    toFractions = new double[nEdges + 2];

    for (int e = 1; e <= nBaseEdges; e++) {
      int source = graph.getEdgeSourceIds()[e];
      double from = 0;
      TreeMap<Double, Integer> split = splits.get(e);
      if (split != null) {
        for (Map.Entry<Double, Integer> point : split.entrySet()) {
          addPiece(e, source, point.getValue(), from, point.getKey());
          source = point.getValue();
          from = point.getKey();
        }
      }
      addPiece(e, source, targetIds[e], from, 1);
    }

    int[] ids = new int[nEdges];
    int[] flags = new int[nEdges];
    float[] km = new float[nEdges];
    float[] h = new float[nEdges];
    for (int i = 0; i < nEdges; i++) {
      int e = baseEdgeIdxs[i + 1];
      double part = toFractions[i + 1] - fromFractions[i + 1];
      ids[i] = graph.getEdgeIds()[e];
      flags[i] = graph.getEdgeFlags()[e];
      km[i] = (float) (graph.getEdgeCostsKm()[e] * part);
      h[i] = (float) (graph.getEdgeCostsH()[e] * part);
    }

    double[] vertexLats = Arrays.copyOf(graph.getVertexLats(), nVertices + 1);
    double[] vertexLons = Arrays.copyOf(graph.getVertexLons(), nVertices + 1);
    System.arraycopy(lats, 0, vertexLats, nBaseVertices + 1, nNew);
    System.arraycopy(lons, 0, vertexLons, nBaseVertices + 1, nNew);
    overlay = new Graph(graph, vertexLats, vertexLons, sources, targets, ids, km, h, flags);
    sources = null;
    targets = null;
  }

  /**
   * Pieces that start at a base vertex keep the base order; the two pieces leaving
   * a new vertex go behind them, in the order of the new vertex ids.
   */
  private void addPiece(int baseEdgeIdx, int source, int target, double from, double to) {
    int pos;
    if (source <= nBaseVertices) {
      pos = head++;
    } else {
      int v = source - nBaseVertices - 1;
      pos = sources.length - 2 * nLeaving.length + 2 * v + nLeaving[v]++;
    }
    sources[pos] = source;
    targets[pos] = target;
    baseEdgeIdxs[pos + 1] = baseEdgeIdx; // +1: behind the overlay graph's dummy edge 0
    fromFractions[pos + 1] = from;
    toFractions[pos + 1] = to;
  }

  /**
   * @param edgeIdxs a path of edge indexes of {@link #getGraph()}
   * @return the base edges and the parts of them that the path covers
   */
  public OverlayEdge[] translatePath(int[] edgeIdxs) {
    Graph g = getGraph();
    OverlayEdge[] route = new OverlayEdge[edgeIdxs.length];
    for (int i = 0; i < edgeIdxs.length; i++) {
      int idx = edgeIdxs[i];
      int baseIdx = idx;
      double from = 0;
      double to = 1;
      if (g != graph) {
        baseIdx = baseEdgeIdxs[idx];
        from = fromFractions[idx];
        to = toFractions[idx];
      }
      double[] geometry = cutGeometry(graph.getEdgeGeometry(baseIdx), from, to);
      route[i] = new OverlayEdge(baseIdx, from, to, geometry, g.getEdgeCostsKm()[idx], g.getEdgeCostsH()[idx]);
    }
    return route;
  }

  /**
   * @return the sum of the path's km costs
   */
  public double calcPathLength(int[] edgeIdxs) {
    return sum(getGraph().getEdgeCostsKm(), edgeIdxs);
  }

  /**
   * @return the sum of the path's hour costs
   */
  public double calcPathTime(int[] edgeIdxs) {
    return sum(getGraph().getEdgeCostsH(), edgeIdxs);
  }

  private static double sum(float[] costs, int[] edgeIdxs) {
    double sum = 0;
    for (int edgeIdx : edgeIdxs) {
      sum += costs[edgeIdx];
    }
    return sum;
  }

  /**
   * @param latLons a geometry as lat, lon pairs
   * @return the part from fraction from to fraction to of its length
   */
  private static double[] cutGeometry(double[] latLons, double from, double to) {
    if (0 == from && 1 == to) {
      return latLons;
    }
    int n = latLons.length / 2;
    double[] dists = new double[n];
    for (int i = 1; i < n; i++) {
      dists[i] = dists[i - 1] + GeoUtils.calcDistance(latLons[2 * i - 2], latLons[2 * i - 1], latLons[2 * i], latLons[2 * i + 1]);
    }
    double dFrom = from * dists[n - 1];
    double dTo = to * dists[n - 1];
    double[] part = new double[2 * n + 4];
    int k = interpolate(latLons, dists, dFrom, part, 0);
    for (int i = 0; i < n; i++) {
      if (dists[i] > dFrom && dists[i] < dTo) {
        part[k++] = latLons[2 * i];
        part[k++] = latLons[2 * i + 1];
      }
    }
    k = interpolate(latLons, dists, dTo, part, k);
    return Arrays.copyOf(part, k);
  }

  private static int interpolate(double[] latLons, double[] dists, double dist, double[] part, int k) {
    int i = 1;
    while (i < dists.length - 1 && dists[i] < dist) {
      i++;
    }
    double len = dists[i] - dists[i - 1];
    double t = len > 0 ? (dist - dists[i - 1]) / len : 0;
    part[k] = latLons[2 * i - 2] + t * (latLons[2 * i] - latLons[2 * i - 2]);
    part[k + 1] = latLons[2 * i - 1] + t * (latLons[2 * i + 1] - latLons[2 * i - 1]);
    return k + 2;
  }
}
