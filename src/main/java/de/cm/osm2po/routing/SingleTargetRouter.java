package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * A router that finds the path from one source to one target (the routers of the service).
 */
public interface SingleTargetRouter {

  void setLog(Log log);

  /**
   * @param maxCost costs at or above this are not searched
   * @param params e.g. findShortestPath (km instead of hours), ignoreOneWays
   * @return the edge indexes of the cheapest path in the overlay's graph, or null
   */
  int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params);

  /**
   * @return the ids of the vertices settled by the last search
   */
  int[] getVisited();
}
