/*
 * Converts the shared fixture into a temporary folder, then checks two results of that conversion.
 * It reads the segmented ways file back to see which ways were kept and where they were split. It
 * then loads the graph file and checks edge counts, costs, packed flags, names and stored
 * geometry. A last set of checks uses MinimalRouter to show how a oneway edge behaves with and
 * without ignoreOneWays.
 */
package de.cm.osm2po.converter;

import static de.cm.osm2po.routing.GraphFixture.edge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphFixture;
import de.cm.osm2po.routing.MinimalRouter;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void splitsWaysAtJunctionsIntoTwoEdgesASegment() {
        GraphFixture.convert(tmp.getRoot());

        Map<Long, SegmentedWay> ways = new TreeMap<>();
        InStream in = new InStreamDisk(new File(tmp.getRoot(), "sw_segments.2po"));
        // The file starts with one type id byte, and the records follow it.
        assertEquals(VarTypeDesk.typeIdOf(SegmentedWay.class), in.readByte());
        while (!in.isEof()) {
            SegmentedWay way = new SegmentedWay().readFromStream(in);
            ways.put(way.getId(), way);
        }
        in.close();
        assertEquals(Set.of(101L, 102L, 103L, 104L), ways.keySet()); // area 105 skipped
        assertEquals(2, ways.get(101L).getNumberOfSegments()); // split at B, where Side starts
        // The first segment of way 101 ends at node 2, which is B.
        assertEquals(2, ways.get(101L).getTargetNode(0).getId());
        assertEquals(1, ways.get(102L).getNumberOfSegments()); // D is no junction

        Graph graph = new Graph(new File(tmp.getRoot(), "test_2po.gph"));
        assertEquals(6 + 1, graph.getEdgeEntries().length);
        assertEquals(5 * 2 + 2, graph.getEdgeIds().length);

        int ab = edge(graph, 1, 2);
        double km = GeoUtils.calcDistance(50, 8, 50, 8.01);
        // The expected cost is A(50, 8) to B(50, 8.01) as GeoUtils measures it, and the hours are
        // that distance at 40 km/h.
        assertEquals(km, graph.getEdgeCostsKm()[ab], 1e-5);
        assertEquals(km / 40, graph.getEdgeCostsH()[ab], 1e-6);
        // The reverse edge's id is its forward edge's id plus 1.
        assertEquals(graph.getEdgeIds()[ab] + 1, graph.getEdgeIds()[edge(graph, 2, 1)]);
        // DefaultGraphBuildInterceptor: way flags car|bike|foot, target node clazz 0, way clazz 41
        assertEquals((7 << 16) | 41, graph.getEdgeFlags()[ab]);
        // The edge from 1 to 3 bends at (50.005, 8.01), so its length is the sum of both legs.
        double fastKm = GeoUtils.calcDistance(50, 8, 50.005, 8.01) + GeoUtils.calcDistance(50.005, 8.01, 50, 8.02);
        assertEquals(fastKm, graph.getEdgeCostsKm()[edge(graph, 1, 3)], 1e-5);
        assertEquals("Direct 101 40 41", graph.getName(ab) + " " + graph.getWayId(ab) + " "
                + graph.getKmh(ab) + " " + graph.getClazz(ab));
        // Stored as lat, lon pairs in driving direction, so the edge from 3 to 1 starts at node
        // 3's end.
        assertArrayEquals(new double[] {50, 8.02, 50.005, 8.01, 50, 8}, graph.getEdgeGeometry(edge(graph, 3, 1)), 1e-9);

        // oneway B->E: bit 31 on both edges, the reverse one refused unless ignoreOneWays
        assertTrue(graph.getEdgeIds()[edge(graph, 2, 4)] < 0 && graph.getEdgeIds()[edge(graph, 4, 2)] < 0);
        // With null params oneways are respected: the path from 2 to 4 is found, but the reverse
        // one is not.
        assertNotNull(new MinimalRouter().findPath(graph, 2, 4, Float.MAX_VALUE, null));
        assertNull(new MinimalRouter().findPath(graph, 4, 2, Float.MAX_VALUE, null));
        Properties params = new Properties();
        params.setProperty("ignoreOneWays", "true");
        assertNotNull(new MinimalRouter().findPath(graph, 4, 2, Float.MAX_VALUE, params));
    }
}
