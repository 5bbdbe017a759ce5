/*
 * Runs MinimalRouter on the GraphFixture network. The fastest path takes the primary edge 1-3,
 * while findShortestPath takes the residential pair via 2. An unreachable target gives null, and a
 * maxCost cut stops the search while leaving getVisited readable.
 */
package de.cm.osm2po.routing;

import static de.cm.osm2po.routing.GraphFixture.edge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MinimalRouterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsFastestAndShortestPathWithinMaxCost() {
        Graph graph = GraphFixture.load(tmp.getRoot());
        int[] fast = {edge(graph, 1, 3)};
        int[] direct = {edge(graph, 1, 2), edge(graph, 2, 3)};
        assertArrayEquals(fast, new MinimalRouter().findPath(graph, 1, 3, Float.MAX_VALUE, null));
        Properties params = new Properties();
        params.setProperty("findShortestPath", "true");
        assertArrayEquals(direct, new MinimalRouter().findPath(graph, 1, 3, Float.MAX_VALUE, params));

        assertNull(new MinimalRouter().findPath(graph, 1, 5, Float.MAX_VALUE, null)); // F out of reach
        MinimalRouter router = new MinimalRouter();
        // B after 0.018 h, C after 0.026 h
        assertNull(router.findPath(graph, 1, 3, 0.02f, null));
        // getVisited lists what the stopped search reached: source 1 and B, but not C.
        assertArrayEquals(new int[] {1, 2}, router.getVisited());
    }
}
