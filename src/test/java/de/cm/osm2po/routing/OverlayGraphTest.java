/*
 * Inserts a point halfway along street 1-2 into an OverlayGraph and routes from it. The new node
 * gets id 7, and splitting the edge raises the entry count to 8. translatePath maps overlay edges
 * back to base edges with fractions and geometry, and the path length and time are checked against
 * straight-line values.
 */
package de.cm.osm2po.routing;

import static de.cm.osm2po.routing.GraphFixture.edge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.service.ServiceHelpers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OverlayGraphTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void routesFromAPointMidStreet() throws Exception {
        Graph graph = GraphFixture.load(tmp.getRoot());
        OverlayGraph overlay = new OverlayGraph(graph);
        OverlayNode node = overlay.insertNode(ServiceHelpers.parseNode(graph, "50.0001,8.005", true, true));
        assertFalse(node.isOnVertex());
        assertEquals(7, node.getId());
        assertEquals(8, overlay.getGraph().getEdgeEntries().length);
        // A second insert of the same point, with the last parseNode flag false, still returns id
        // 7.
        assertEquals(7, overlay.insertNode(ServiceHelpers.parseNode(graph, "50.0001,8.005", true, false)).getId());

        int[] path = new MinimalRouter().findPath(overlay, 7, 3, Float.MAX_VALUE, null);
        OverlayEdge[] route = overlay.translatePath(path);
        assertEquals(2, route.length);
        assertEquals(edge(graph, 1, 2), route[0].getEdgeIdx());
        // 8.005 is halfway between 8.0 and 8.01, so the first edge starts at fraction 0.5 and its
        // geometry holds 8.005.
        assertEquals(0.5, route[0].getFromFraction(), 1e-3);
        assertEquals(8.005, route[0].getGeometry()[1], 1e-6);
        assertEquals(edge(graph, 2, 3), route[1].getEdgeIdx());
        // The expected length runs along lat 50 from 8.005 to 8.02. The time is that length over
        // the residential 40 km/h.
        double km = GeoUtils.calcDistance(50, 8.005, 50, 8.02);
        assertEquals(km, overlay.calcPathLength(path), 1e-4);
        assertEquals(km / 40, overlay.calcPathTime(path), 1e-5);

        // Heading back to 1 uses the reverse edge 2->1, from fraction 0.5 to its end at 1.
        route = overlay.translatePath(new MinimalRouter().findPath(overlay, 7, 1, Float.MAX_VALUE, null));
        assertEquals(1, route.length);
        assertEquals(edge(graph, 2, 1), route[0].getEdgeIdx());
        assertEquals(0.5, route[0].getFromFraction(), 1e-3);
        assertEquals(1, route[0].getToFraction(), 0);
    }
}
