/*
 * Converts a small street grid into a routing graph, collects the vertices reached by traversing
 * from vertex 1, and builds hulls around them with ConcaveHull. The points helper turns each hull
 * vertex back into grid coordinates, so the expected outlines read as "x,y" cells. With parameter
 * 0 the hull is the convex square. With 1 it cuts into the gap left by the missing top middle
 * point, and with 0.4 it does not.
 */
package de.cm.osm2po.hull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphFixture;
import de.cm.osm2po.routing.MinimalRouter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConcaveHullTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Streets on a 3x3 grid (0.001 degrees) without its top middle point: a U around (1,1). */
    private static final String OSM = "<osm version='0.6'>"
            + "<node id='1' lat='10.0' lon='10.0'/><node id='2' lat='10.0' lon='10.001'/>"
            + "<node id='3' lat='10.0' lon='10.002'/><node id='4' lat='10.001' lon='10.0'/>"
            + "<node id='5' lat='10.001' lon='10.001'/><node id='6' lat='10.001' lon='10.002'/>"
            + "<node id='7' lat='10.002' lon='10.0'/><node id='9' lat='10.002' lon='10.002'/>"
            + way(1, 2, 3) + way(4, 5, 6) + way(1, 4, 7) + way(3, 6, 9) + way(2, 5) + "</osm>";

    private static String way(int... refs) {
        // The way id joins the first two refs as text, so way(1, 2, 3) gets id 12 and way(2, 5)
        // gets id 25.
        StringBuilder sb = new StringBuilder("<way id='" + refs[0] + refs[1] + "'>");
        for (int ref : refs) {
            sb.append("<nd ref='").append(ref).append("'/>");
        }
        return sb.append("<tag k='highway' v='residential'/></way>").toString();
    }

    @Test
    public void digsIntoTheU() {
        Config config = GraphFixture.convert(tmp.getRoot(), OSM);
        Graph graph = new Graph(new File(config.getWorkDir(), "test_2po.gph"));

        // the hull of the visited vertices, as RouteHandler (fh) builds it
        MinimalRouter router = new MinimalRouter();
        router.traverse(graph, 1, -1, Float.MAX_VALUE, null);
        int[] visited = router.getVisited();
        // All eight grid nodes are connected, so the traversal reaches each of them.
        assertEquals(8, visited.length);

        // The hull is closed: its first point is repeated at the end, giving five entries for the
        // four corners.
        assertEquals(List.of("0,0", "2,0", "2,2", "0,2", "0,0"), points(graph, new ConcaveHull(graph, Log.empty()).build(visited, 0)));

        List<String> concave = points(graph, new ConcaveHull(graph, Log.empty()).build(visited, 1));
        // The concave hull goes from the corner 2,2 down into the centre 1,1 and back out to 0,2,
        // around the missing point 1,2.
        assertEquals(concave.indexOf("2,2") + 1, concave.indexOf("1,1"));
        assertEquals(concave.indexOf("1,1") + 1, concave.indexOf("0,2"));
        assertEquals(9, concave.size());
        assertFalse(points(graph, new ConcaveHull(graph, Log.empty()).build(visited, 0.4f)).contains("1,1")); // bay: d/w = 1/2
    }

    private static List<String> points(Graph graph, int[] hull) {
        List<String> points = new ArrayList<>();
        for (int id : hull) {
            // Maps each vertex to grid cells with lon as x and lat as y, for example lon 10.002
            // and lat 10.0 become "2,0".
            points.add(Math.round((graph.getVertexLons()[id] - 10) * 1000) + "," + Math.round((graph.getVertexLats()[id] - 10) * 1000));
        }
        return points;
    }
}
