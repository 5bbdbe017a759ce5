/*
 * Answers the route commands "fr", "fx" and "fh" by choosing a router by id from the
 * configuration, adding the request's source and target to an overlay over the base graph, and
 * running one search between them. For "fr" the found path is turned into overlay edges and
 * written as CSV or GeoJSON. For "fx" the vertices the search visited are written instead, and for
 * "fh" those vertices are first reduced to a concave hull. Output builds up in an in-memory buffer
 * that becomes the body of a 200 response, whose content type follows the "format" property.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.hull.ConcaveHull;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MultiTargetRouter;
import de.cm.osm2po.routing.OverlayAware;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.routing.SingleTargetRouter;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Properties;

public class RouteHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(final String cmd, final Config config, final Graph graph, final Properties request, final ServiceResourcesChecker resourcesChecker) throws Exception {

        boolean isGeoJson = "geojson".equals(request.getProperty("format"));
        Log log = config.getLog();
        // Any command other than the three route commands returns null before resources are
        // checked or anything is parsed.
        if (
                !"fr".equals(cmd)
                        && !"fx".equals(cmd)
                        && !"fh".equals(cmd)) {
            return null;
        }

        resourcesChecker.checkResources();
        // This is only the starting capacity, 2048 * 1024 = 2,097,152 bytes for GeoJSON and
        // 131,072 for CSV; the stream grows past it when needed.
        int baosSize = isGeoJson ? 2048 * 1024 : 128 * 1024;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(baosSize);

        float maxCost = (float) ServiceHelpers.parseDoubleProperty(request, "maxCost", 0);
        // A missing or zero maxCost means no limit: 0 becomes Float.MAX_VALUE, so the search is
        // never cut off by cost.
        if (maxCost == 0) {
            maxCost = Float.MAX_VALUE;
        }
        ServiceHelpers.parseDoubleProperty(request, "heuristicFactor", 0);
        ServiceHelpers.parseDoubleProperty(request, "localityFactor", 0);
        boolean showVisited = "fx".equals(cmd);
        boolean showHull = "fh".equals(cmd);

        // Absent endpoints default to the string "0", which parseNode resolves later.
        String strSource = request.getProperty("source", "0");
        String strTarget = request.getProperty("target", "0");

        int routerId = (int) ServiceHelpers.parseDoubleProperty(request, "routerId", 0);
        // routerId defaults to 0; an id with no entry in the router map gives null and a
        // router-not-found error carrying that id.
        Class<? extends SingleTargetRouter> routerClass = (Class<? extends SingleTargetRouter>) config.getRouterClasses().get(routerId);
        if (null == routerClass) {
            throw new ServiceException(ErrorEnum.ERR_ROUTER_NOT_FOUND, routerId);
        }

        // Each request builds its own router instance through the no-argument constructor, so the
        // visited vertices read later belong to this search alone.
        SingleTargetRouter router = routerClass.getDeclaredConstructor().newInstance();
        boolean isOverlayRouter = router instanceof OverlayAware;

        // The OverlayAware flag goes to parseNode for both endpoints, and the last argument is
        // true for the source and false for the target.
        OverlayNode ndSource = ServiceHelpers.parseNode(graph, strSource, isOverlayRouter, true);
        OverlayNode ndTarget = ServiceHelpers.parseNode(graph, strTarget, isOverlayRouter, false);

        OverlayGraph overlayGraph = new OverlayGraph(graph);
        int sourceId = overlayGraph.insertNode(ndSource).getId();
        int targetId = overlayGraph.insertNode(ndTarget).getId();

        // Equal overlay ids mean both endpoints resolved to the same node, and this is rejected
        // before any routing.
        if (sourceId == targetId) {
            throw new ServiceException(ErrorEnum.ERR_SOURCE_TARGET_EQUAL);
        }
        router.setLog(log);
        long t1 = System.currentTimeMillis();

        log.note("Routing from " + sourceId + " to " + targetId + " using " + router.getClass().getSimpleName() + " " + Utils.DF(new Date(t1)));

        // path may be null when no route is found; only the plain route branch checks this, while
        // the visited and hull branches ignore path.
        int[] path = router.findPath(overlayGraph, sourceId, targetId, maxCost, request);
        long t2 = System.currentTimeMillis();

        log.note("Route calculated in: " + ((t2 - t1) / 1000.0) + "s");
        if (showHull || showVisited) {
            int[] visited = router.getVisited();
            log.note("Number of visited Vertices: " + Utils.DF(visited.length));
            if (showHull) {
                // A hull polygon needs at least three points, so fewer visited vertices is an
                // error.
                if (visited.length < 3) {
                    throw new ServiceException(ErrorEnum.ERR_TOO_FEW_POINTS);
                }
                // hullAlpha defaults to 0; the hull's vertex ids replace the visited array for
                // both output and logging.
                float alpha = (float) ServiceHelpers.parseDoubleProperty(request, "hullAlpha", 0);
                visited = new ConcaveHull(graph, log).build(visited, alpha);
                log.note("Number of Hull Points: " + Utils.DF(visited.length));
            }
            if (!isGeoJson) {
                RoutingResultWriter.writeVerticesAsCsv(baos, graph, visited);
            } else {
                if (showHull) {
                    RoutingResultWriter.writeVerticesAsPolygon(baos, graph, visited);
                } else {
                    if (!(router instanceof MultiTargetRouter)) {
                        RoutingResultWriter.writeVerticesAsMultiPoint(baos, graph, visited);
                    } else {
                        // Each visited vertex's cost comes from getCost, so costs[i] pairs with
                        // visited[i] in the feature collection.
                        MultiTargetRouter mtr = (MultiTargetRouter) router;
                        float[] costs = new float[visited.length];
                        for (int i = 0; i < visited.length; i++) {
                            costs[i] = mtr.getCost(visited[i]);
                        }
                        RoutingResultWriter.writeVerticesAsFeatureCollection(baos, graph, visited, costs);
                    }
                }
            }
            long t3 = System.currentTimeMillis();
            log.debug("Geometry created in: " + ((t3 - t2) / 1000.0) + "s");
        } else {

            if (null == path) {
                log.warn("Route not found");
                throw new ServiceException(ErrorEnum.ERR_ROUTE_NOT_FOUND);
            }
            // The path holds overlay ids, including the inserted endpoints, so the overlay graph
            // must translate it into edges.
            OverlayEdge[] route = overlayGraph.translatePath(path);
            if (isGeoJson) {
                RoutingResultWriter.writePathAsFeatureCollection(baos, graph, route);
            } else {
                RoutingResultWriter.writePathAsCsv(baos, graph, route);
            }

            // nSegs is the count of ids in path; the log labels length as km and time as h.
            int nSegs = path.length;
            double length = overlayGraph.calcPathLength(path);
            double time = overlayGraph.calcPathTime(path);
            long t3 = System.currentTimeMillis();
            log.debug("Geometry created in: " + ((t3 - t2) / 1000.0) + "s");
            log.note("Segments:" + Utils.DF(nSegs) + " Dist:" + Utils.DF(length) + "km Time:" + Utils.DF(time) + "h");

        }
        byte[] response = baos.toByteArray();
        return new ServiceResponse(200, isGeoJson ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", response);
    }
}
