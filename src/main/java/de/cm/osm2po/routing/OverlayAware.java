package de.cm.osm2po.routing;

/**
 * Marks a router that routes from and to points on streets (OverlayNodes on edges), not only
 * from and to vertices.
 */
public interface OverlayAware {
}
