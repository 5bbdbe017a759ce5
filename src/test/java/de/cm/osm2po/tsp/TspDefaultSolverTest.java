package de.cm.osm2po.tsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphFixture;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.service.ServiceHelpers;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** On GraphFixture's network: A(1) B(2) C(3) in a row, B-&gt;E(4) oneway, F(5) isolated. */
public class TspDefaultSolverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These params are empty, and the same instance goes to both build and the solver.
     */
    private final Properties params = new Properties();
    private TspDefaultMatrix matrix;
    private OverlayGraph overlay;

    @Test
    public void solvesTours() throws Exception {
        Graph graph = GraphFixture.load(tmp.getRoot());

        // ring A, C, X, B, A with X mid-street between A and B, as TspHandler builds it
        overlay = new OverlayGraph(graph);
        // X lies halfway between A and B.
        int x = overlay.insertNode(ServiceHelpers.parseNode(graph, "50.0001,8.005", true, false)).getId();
        int[] vertexIds = {1, 3, x, 2};
        matrix = new TspDefaultMatrix();
        matrix.build(overlay, vertexIds, Float.MAX_VALUE, Log.empty(), params);
        // Tours hold indexes into vertexIds. With true the tour returns to its start, as in {0, 2,
        // 3, 1, 0}.
        int[] tour = matrix.createFullMatrixTour(true);
        double given = time(vertexIds, tour);
        assertTrue(solve(tour));
        // The solved order is A, X, B, C, A, running along the row.
        assertArrayEquals(new int[] {0, 2, 3, 1, 0}, tour);
        assertTrue(time(vertexIds, tour) < given - 0.01);

        // fixed end E: going A, B, C, E drives back through B, A, C, B, E does not
        overlay = new OverlayGraph(graph);
        vertexIds = new int[] {1, 2, 3, 4};
        matrix.build(graph, vertexIds, Float.MAX_VALUE, Log.empty(), params);
        tour = matrix.createFullMatrixTour(false);
        given = time(vertexIds, tour);
        assertTrue(solve(tour));
        // The last index, E, stays at the end. C comes before B so the route ends with the oneway
        // from B.
        assertArrayEquals(new int[] {0, 2, 1, 3}, tour);
        assertTrue(time(vertexIds, tour) < given);

        // F is out of reach, and so is anything from E
        matrix.build(graph, new int[] {1, 5, 3}, Float.MAX_VALUE, Log.empty(), params);
        // solveTour returns false when a leg cannot be reached.
        assertFalse(solve(matrix.createFullMatrixTour(false)));
        matrix.build(graph, new int[] {1, 4, 3}, Float.MAX_VALUE, Log.empty(), params);
        // E has only the oneway from B leading in, so a round trip cannot leave it.
        assertFalse(solve(matrix.createFullMatrixTour(true)));
    }

    private boolean solve(int[] tour) {
        TspSolver solver = new TspDefaultSolver();
        solver.init(matrix, params, Log.empty());
        return solver.solveTour(tour);
    }

    /** The tour's hours as TspHandler sums them, checking that each leg ends where the next starts. */
    private double time(int[] vertexIds, int[] tour) {
        int[][] paths = matrix.getTourPaths(tour);
        double sum = 0;
        for (int i = 0; i < paths.length; i++) {
            int[] path = paths[i];
            // Each path's last edge must end at the next vertex of the tour, which has one entry
            // more than there are paths.
            assertEquals(vertexIds[tour[i + 1]], overlay.getGraph().getEdgeTargetIds()[path[path.length - 1]]);
            sum += overlay.calcPathTime(path);
        }
        return sum;
    }
}
