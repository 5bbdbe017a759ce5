package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * A router that traverses the graph once from a source and then makes the paths to every
 * visited vertex (see {@link MinimalRouter}). Call reset() before it is used again.
 */
public interface MultiPathRouter extends SingleTargetRouter {

  void reset();

  /**
   * Settles the vertices from sourceId in the order of their costs, up to targetId (0 or an
   * unreachable one for all) or maxCost.
   */
  void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params);

  void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params);

  int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params);

  /**
   * @return the edge indexes of the path from the source to a visited vertex, or null
   */
  int[] makePath(int targetId);

  boolean isVisited(int vertexId);
}
