/*
 * Checks that GraphCostsOverrider loads costs from a PostgreSQL binary COPY file, matched by
 * segment id, into the graph's hour costs, and that resetToOriginalCosts restores them. The fast
 * edge 1-3 is set to 1.0, so MinimalRouter detours via 2. The 1-2 segment gets only a reverse
 * cost, which lands on edge 2->1.
 */
package de.cm.osm2po.routing;

import static de.cm.osm2po.routing.GraphFixture.edge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.cm.osm2po.logging.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphCostsOverriderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void overridesCostsFromPgBinaryCopyUntilReset() throws Exception {
        Graph graph = GraphFixture.load(tmp.getRoot());
        int[] fast = {edge(graph, 1, 3)};
        // ab and ba are the two directions of one segment, so a single row in the file can set
        // both.
        int ab = edge(graph, 1, 2);
        int ba = edge(graph, 2, 1);
        float originalAb = graph.getEdgeCostsH()[ab];

        // COPY (SELECT id, cost, reverse_cost ...) TO ... WITH (FORMAT binary)
        File file = tmp.newFile("costs.bin");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write("PGCOPY\n\377\r\n\0".getBytes(StandardCharsets.ISO_8859_1));
            out.writeInt(0); // flags
            out.writeInt(0); // header extension length
            // Each tuple is a field count, then for each field an int byte length and its bytes. A
            // length of -1 means NULL.
            out.writeShort(3);
            out.writeInt(4);
            out.writeInt(graph.getSegmentId(fast[0]));
            out.writeInt(8);
            out.writeDouble(1.0); // cost
            out.writeInt(-1); // reverse_cost NULL
            out.writeShort(3);
            out.writeInt(4);
            out.writeInt(graph.getSegmentId(ab));
            // With cost NULL, ab keeps its original value, as asserted below; the reverse cost 5.0
            // goes to ba.
            out.writeInt(-1);
            out.writeInt(8);
            out.writeDouble(5.0);
            // A field count of -1 is the trailer that ends the tuples.
            out.writeShort(-1);
        }

        GraphCostsOverrider overrider = new GraphCostsOverrider(graph, true, Log.empty());
        overrider.overrideCostsFromPgBinary(file);
        assertEquals(1.0f, graph.getEdgeCostsH()[fast[0]], 0);
        assertEquals(originalAb, graph.getEdgeCostsH()[ab], 0);
        assertEquals(5.0f, graph.getEdgeCostsH()[ba], 0);
        // At 1.0 the edge 1-3 costs more than going through 2, so the route becomes ab then 2-3.
        assertArrayEquals(new int[] {ab, edge(graph, 2, 3)}, new MinimalRouter().findPath(graph, 1, 3, Float.MAX_VALUE, null));

        overrider.resetToOriginalCosts();
        // After the reset the single fast edge wins again.
        assertArrayEquals(fast, new MinimalRouter().findPath(graph, 1, 3, Float.MAX_VALUE, null));
    }
}
