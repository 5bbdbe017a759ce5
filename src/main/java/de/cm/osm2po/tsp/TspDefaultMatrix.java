package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MinimalRouter;
import de.cm.osm2po.routing.OverlayGraph;

import java.util.Properties;

/**
 * The route costs and paths between all pairs of a list of vertices: one MinimalRouter
 * traverse a source (within maxCost), by time, or by length with findShortestPath=true.
 * Points are the indexes into the vertex ids given; paths are edge indexes of the graph
 * routed on (an OverlayGraph's getGraph()).
 */
public class TspDefaultMatrix {

    /** The cost of a pair without a route: large, yet a sum of a few stays finite. */
    public static final double UNREACHABLE = 1e30;

    private double[][] costs;
    private int[][][] paths;

    public void build(OverlayGraph overlayGraph, int[] vertexIds, float maxCost, Log log, Properties params) {
        build(overlayGraph.getGraph(), vertexIds, maxCost, log, params);
    }

    public void build(Graph graph, int[] vertexIds, float maxCost, Log log, Properties params) {
        int n = vertexIds.length;
        costs = new double[n][n];
        paths = new int[n][n][];
        boolean shortest = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
        float[] edgeCosts = shortest ? graph.getEdgeCostsKm() : graph.getEdgeCostsH();
        MinimalRouter router = new MinimalRouter();
        router.setLog(log);
        for (int i = 0; i < n; i++) {
            router.reset();
            router.traverse(graph, vertexIds[i], -1, maxCost, params); // -1: no target, settle all
            for (int j = 0; j < n; j++) {
                int[] path = router.makePath(vertexIds[j]);
                paths[i][j] = path;
                costs[i][j] = UNREACHABLE;
                if (path != null) {
                    double cost = 0;
                    for (int edgeIdx : path) {
                        cost += edgeCosts[edgeIdx];
                    }
                    costs[i][j] = cost;
                }
            }
            log.debug("TSP matrix row " + (i + 1) + "/" + n + " done");
        }
    }

    /** Costs[from][to], UNREACHABLE where no route exists. */
    public double[][] getCosts() {
        return costs;
    }

    /** The points in the order given: 0..n-1, and back to 0 when a ring. */
    public int[] createFullMatrixTour(boolean isRing) {
        int n = costs.length;
        int[] tour = new int[isRing ? n + 1 : n]; // a ring ends on 0 again
        for (int i = 0; i < n; i++) {
            tour[i] = i;
        }
        return tour;
    }

    /** The edge index paths of a tour's legs: paths[i] from tour[i] to tour[i + 1]. */
    public int[][] getTourPaths(int[] tour) {
        int[][] tourPaths = new int[tour.length - 1][];
        for (int i = 0; i < tourPaths.length; i++) {
            tourPaths[i] = paths[tour[i]][tour[i + 1]];
        }
        return tourPaths;
    }
}
