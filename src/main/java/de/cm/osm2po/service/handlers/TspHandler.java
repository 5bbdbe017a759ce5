/*
 * Answers the "ft" command by ordering a list of route points into a tour and returning the joined
 * route. The points are inserted into an OverlayGraph, and a cost matrix is built over either the
 * overlay or the base graph. A TspSolver chosen by class name then works on the matrix's starting
 * tour. The solved order is expanded into per-leg paths, which are summed for logging, translated
 * to overlay edges and written as GeoJSON or CSV into the response body; any other command gets
 * null.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.tsp.TspDefaultMatrix;
import de.cm.osm2po.tsp.TspDefaultSolver;
import de.cm.osm2po.tsp.TspSolver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Properties;

public class TspHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(final String cmd, final Config config, final Graph graph, final Properties request, final ServiceResourcesChecker resourcesChecker) throws Exception {

        // Only the exact value "geojson" selects GeoJSON; any other value, or none, gives CSV.
        boolean isGeoJson = "geojson".equals(request.getProperty("format"));
        Log log = config.getLog();

        if ("ft".equals(cmd)) {

            resourcesChecker.checkResources();
            // Initial buffer capacity only, 4 MiB for GeoJSON and 256 KiB for CSV; the stream
            // grows past it when needed.
            int baosSize = isGeoJson ? 4096 * 1024 : 256 * 1024;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(baosSize);

            ServiceHelpers.parseDoubleProperty(request, "heuristicFactor", 0);

            float maxCost = (float) ServiceHelpers.parseDoubleProperty(request, "maxCost", 0);
            // An absent or zero maxCost means no cost limit.
            if (maxCost == 0) {
                maxCost = Float.MAX_VALUE;
            }

            OverlayGraph overlayGraph = new OverlayGraph(graph);

            String[] strNodes = request.getProperty("tsp", "").split(",");
            int nVertices = strNodes.length;   // including source and target, so TSP-vertices = (strNodes.length - 2)
            int[] vertexIds = new int[strNodes.length];
            boolean ovlMode = false;

            for (int i = 0; i < strNodes.length; i++) {
                OverlayNode overlayNode = overlayGraph.insertNode(ServiceHelpers.parseNode(graph, strNodes[i].trim(), true, false));
                // A single point lying off a vertex is enough to switch the matrix to the overlay
                // graph.
                ovlMode |= !overlayNode.isOnVertex();
                vertexIds[i] = overlayNode.getId();
            }
            if (ovlMode) {
                log.debug("OverlayNodes present");
            }

            // remove target if same as source
            boolean isRing = vertexIds[0] == vertexIds[nVertices - 1];
            // E.g. ids [5, 8, 9, 5] become [5, 8, 9]; nVertices is not reduced, so tspN still
            // counts 4 - 2 = 2 inner points.
            if (isRing) {
                vertexIds = Arrays.copyOf(vertexIds, nVertices - 1);
            }

            int tspN = nVertices - 2; // Number of real TSP vertices (excluded start and end)
            log.info("TSP [" + tspN + "] Creating Matrix " + Utils.TS());

            TspDefaultMatrix tspMatrix = new TspDefaultMatrix();
            // Overlay node ids only exist in overlayGraph, so the base graph is used only when
            // every point sits on a vertex.
            if (ovlMode) {
                tspMatrix.build(overlayGraph, vertexIds, maxCost, log, request);
            } else {
                tspMatrix.build(graph, vertexIds, maxCost, log, request);
            }

            String tspSolverClassName = request.getProperty("tsp.solver.class");
            // A solver class named in the request overrides the config entry, which in turn
            // defaults to TspDefaultSolver.
            if (null == tspSolverClassName) {
                tspSolverClassName = config.getProperty("tsp.solver.class", TspDefaultSolver.class.getName());
            }

            // The class is loaded through Config's class loader without initialisation, and a
            // class that is not a TspSolver is rejected before any instance is created.
            Class<?> tspSolverClass = Class.forName(tspSolverClassName, false, Config.class.getClassLoader());
            if (!TspSolver.class.isAssignableFrom(tspSolverClass)) {
                throw new ServiceException(ErrorEnum.ERR_INVALID_PARAMETER, "tsp.solver.class", tspSolverClassName);
            }
            // The solver needs a no-argument constructor.
            TspSolver tspSolver = (TspSolver) tspSolverClass.getDeclaredConstructor().newInstance();

            log.note("TSP [" + tspN + "] Solving Tour using " + tspSolver.getClass().getSimpleName());

            tspSolver.init(tspMatrix, request, log);

            // The same array is read afterwards as the final order, and a false result from
            // solveTour is reported as no tour found.
            int[] tour = tspMatrix.createFullMatrixTour(isRing);
            boolean improved = tspSolver.solveTour(tour);
            if (!improved) {
                throw new ServiceException(ErrorEnum.ERR_TSP_NOT_FOUND);
            }

            int[][] paths = tspMatrix.getTourPaths(tour);
            double sumLength = 0;
            double sumTime = 0;
            // paths[i] is the leg between tour positions i and i+1, so the tour holds one more
            // entry than there are legs; the ids are mapped back through vertexIds for logging
            // only.
            for (int i = 0; i < paths.length; i++) {
                int sourceId = vertexIds[tour[i]];
                int targetId = vertexIds[tour[i + 1]];
                double length = overlayGraph.calcPathLength(paths[i]);
                double time = overlayGraph.calcPathTime(paths[i]);
                sumLength += length;
                sumTime += time;
                log.debug("P[" + i + "] from " + sourceId + " to " + targetId + " : " + Utils.DF(length) + "km " + Utils.DF(time) + "h");
            }

            // The legs are joined into one node path before being translated into overlay edges
            // for output.
            int[] path = ArrayUtils.intArrayConcat(paths);
            OverlayEdge[] route = overlayGraph.translatePath(path);

            if (isGeoJson) {
                RoutingResultWriter.writePathAsFeatureCollection(baos, graph, route);
            } else {
                RoutingResultWriter.writePathAsCsv(baos, graph, route);
            }
            log.note("TSP [" + tspN + "] Order : " + Arrays.toString(tour));
            log.note("TSP [" + tspN + "] Total : " + Utils.DF(sumLength) + "km " + Utils.DF(sumTime) + "h");

            byte[] response = baos.toByteArray();

            // The content type matches the format written into the buffer, JSON or plain text,
            // both UTF-8.
            return new ServiceResponse(200, isGeoJson ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", response);
        }
        return null;
    }
}
