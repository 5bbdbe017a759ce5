package de.cm.osm2po.routing;

/**
 * A router that knows the cost of every vertex it visited.
 */
public interface MultiTargetRouter {

  float getCost(int vertexId);
}
