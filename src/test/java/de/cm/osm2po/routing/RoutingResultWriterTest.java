/*
 * Routes the shortest path 1->3 on the fixture and checks each RoutingResultWriter format. Paths
 * are written as CSV and GeoJSON FeatureCollection, vertex lists as CSV, MultiPoint, Polygon and
 * FeatureCollection. Every writer writes into one shared byte stream. text() drains and resets it
 * after each call, so each parse sees only the latest output.
 */
package de.cm.osm2po.routing;

import static org.junit.Assert.assertEquals;

import de.cm.osm2po.misc.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RoutingResultWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared sink for all writers; it must be drained by text() before the next writer, or outputs
     * run together.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Test
    public void writesPathAndVertices() {
        Graph graph = GraphFixture.load(tmp.getRoot());
        OverlayGraph overlay = new OverlayGraph(graph);
        Properties params = new Properties();
        params.setProperty("findShortestPath", "true");
        OverlayEdge[] route = overlay.translatePath(new MinimalRouter().findPath(overlay, 1, 3, Float.MAX_VALUE, params));

        RoutingResultWriter.writePathAsCsv(out, graph, route);
        String[] lines = text().split("\n");
        String[] cols = lines[1].split(";");
        assertEquals(2, lines.length);
        assertEquals("1;101;41;40", String.join(";", cols[0], cols[2], cols[3], cols[4]));
        assertEquals("8.0100000 50.0000000,8.0200000 50.0000000", cols[7]);
        assertEquals("Direct", cols[8]);

        RoutingResultWriter.writePathAsFeatureCollection(out, graph, route);
        // Feature 1 is again edge 2->3. Its 0.715 km is the distance from 8.01 to 8.02 along lat
        // 50, and its last coordinate is C.
        Map<String, Object> feature = map(list(json().get("features")).get(1));
        Map<String, Object> props = map(feature.get("properties"));
        assertEquals("Direct", props.get("name"));
        assertEquals(101L, props.get("osmWayId"));
        assertEquals(0.715, (Double) props.get("km"), 1e-3);
        Map<String, Object> line = map(feature.get("geometry"));
        assertEquals("LineString", line.get("type"));
        assertEquals(List.of(8.02, 50.0), list(line.get("coordinates")).get(1));

        // The list ends on its first id, like a closed ring.
        int[] ids = {1, 2, 4, 1};
        RoutingResultWriter.writeVerticesAsCsv(out, graph, ids);
        // Rows hold id;lon;lat with seven decimals; row 2 belongs to the third id, 4.
        assertEquals("4;8.0100000;49.9950000", text().split("\n")[2]);

        RoutingResultWriter.writeVerticesAsMultiPoint(out, graph, ids);
        assertEquals(List.of(8.01, 50.0), list(json().get("coordinates")).get(1));

        RoutingResultWriter.writeVerticesAsPolygon(out, graph, ids);
        List<Object> ring = list(list(json().get("coordinates")).get(0));
        // Four ids give four ring positions, the first equal to the last, since the list already
        // ends where it starts.
        assertEquals(4, ring.size());
        assertEquals(ring.get(0), ring.get(3));

        // Costs pair with ids by position, so feature 1 is id 2 with cost 0.25.
        RoutingResultWriter.writeVerticesAsFeatureCollection(out, graph, new int[] {1, 2}, new float[] {0, 0.25f});
        Map<String, Object> point = map(list(json().get("features")).get(1));
        assertEquals(2L, map(point.get("properties")).get("id"));
        assertEquals(0.25, map(point.get("properties")).get("cost"));
    }

    private String text() {
        String text = out.toString();
        out.reset();
        return text;
    }

    private Map<String, Object> json() {
        // Parses the drained output; the asserts expect whole numbers back as Long and decimals as
        // Double.
        return map(JsonParser.parse(text()));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }
}
