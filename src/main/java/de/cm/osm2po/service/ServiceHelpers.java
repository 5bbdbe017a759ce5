package de.cm.osm2po.service;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.util.Properties;

/**
 * Parsing of request parameters: numbers, and routing points given as a vertex id or as
 * <code>lat,lon</code> (or <code>lat;lon</code>, e.g. inside the comma-separated tsp list).
 */
public final class ServiceHelpers {

    private ServiceHelpers() {
    }

    /**
     * @return the value of key, def if it is missing or empty
     */
    public static double parseDoubleProperty(Properties props, String key, double def) throws ServiceException {
        String value = props.getProperty(key);
        if (null == value || value.trim().isEmpty()) {
            return def;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new ServiceException(ErrorEnum.ERR_INVALID_PARAMETER, key, value);
        }
    }

    /**
     * @param node a vertex id, or lat,lon snapped to the nearest vertex, or, with allowOverlay,
     *     to the nearest point of the nearest street
     * @param isSource names the parameter in errors: source or target; a target may be vertex 0,
     *     the sink that no route reaches (fx, fh)
     */
    public static OverlayNode parseNode(Graph graph, String node, boolean allowOverlay, boolean isSource) throws ServiceException {
        String[] parts = node.trim().split("[,;]");
        try {
            if (1 == parts.length) {
                int vertexId = Integer.parseInt(parts[0].trim());
                if (vertexId < (isSource ? 1 : 0) || vertexId >= graph.getVertexLats().length) {
                    throw new ServiceException(ErrorEnum.ERR_NODE_NOT_FOUND, node);
                }
                return new OverlayNode(vertexId);
            }
            if (2 == parts.length) {
                double lat = Double.parseDouble(parts[0].trim());
                double lon = Double.parseDouble(parts[1].trim());
                return allowOverlay ? findNearestPoint(graph, lat, lon) : findNearestVertex(graph, lat, lon, node);
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new ServiceException(ErrorEnum.ERR_INVALID_PARAMETER, isSource ? "source" : "target", node);
    }

    private static OverlayNode findNearestVertex(Graph graph, double lat, double lon, String node) throws ServiceException {
        double[] lats = graph.getVertexLats();
        double[] lons = graph.getVertexLons();
        double cosLat = Math.cos(Math.toRadians(lat));
        int nearest = 0;
        double minDist = Double.MAX_VALUE;
        for (int v = 1; v < lats.length; v++) {
            double dLat = lats[v] - lat;
            double dLon = (lons[v] - lon) * cosLat;
            double dist = dLat * dLat + dLon * dLon;
            if (dist < minDist) {
                minDist = dist;
                nearest = v;
            }
        }
        if (0 == nearest) {
            throw new ServiceException(ErrorEnum.ERR_NODE_NOT_FOUND, node);
        }
        return new OverlayNode(nearest);
    }

    /**
     * Projects lat, lon onto every forward edge's geometry (planar, lon scaled by cos(lat)) and
     * returns the nearest point: a node on the edge, or on its end vertex.
     */
    private static OverlayNode findNearestPoint(Graph graph, double lat, double lon) {
        int[] edgeIds = graph.getEdgeIds();
        double cosLat = Math.cos(Math.toRadians(lat));
        int bestEdgeIdx = 0;
        int bestI = 0;
        double bestT = 0;
        double minDist = Double.MAX_VALUE;
        for (int e = 1; e < edgeIds.length - 1; e++) {
            if ((edgeIds[e] & 1) == 0) {
                continue; // the reverse edge has the same geometry
            }
            double[] g = graph.getEdgeGeometry(e);
            for (int i = 0; i + 3 < g.length; i += 2) {
                double ax = g[i + 1] * cosLat;
                double ay = g[i];
                double dx = g[i + 3] * cosLat - ax;
                double dy = g[i + 2] - ay;
                double px = lon * cosLat - ax;
                double py = lat - ay;
                double len2 = dx * dx + dy * dy;
                double t = len2 > 0 ? Math.max(0, Math.min(1, (px * dx + py * dy) / len2)) : 0;
                double ex = px - t * dx;
                double ey = py - t * dy;
                double dist = ex * ex + ey * ey;
                if (dist < minDist) {
                    minDist = dist;
                    bestEdgeIdx = e;
                    bestI = i;
                    bestT = t;
                }
            }
        }

        double[] g = graph.getEdgeGeometry(bestEdgeIdx);
        double before = 0;
        double total = 0;
        for (int i = 0; i + 3 < g.length; i += 2) {
            double dist = GeoUtils.calcDistance(g[i], g[i + 1], g[i + 2], g[i + 3]);
            if (i < bestI) {
                before += dist;
            } else if (i == bestI) {
                before += bestT * dist;
            }
            total += dist;
        }
        double fraction = total > 0 ? before / total : 0;
        if (fraction <= 0) {
            return new OverlayNode(graph.getEdgeSourceIds()[bestEdgeIdx]);
        }
        if (fraction >= 1) {
            return new OverlayNode(graph.getEdgeTargetIds()[bestEdgeIdx]);
        }
        double lat1 = g[bestI] + bestT * (g[bestI + 2] - g[bestI]);
        double lon1 = g[bestI + 1] + bestT * (g[bestI + 3] - g[bestI + 1]);
        return new OverlayNode(bestEdgeIdx, fraction, lat1, lon1);
    }
}
