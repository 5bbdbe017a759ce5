/*
 * Checks ServiceHelpers.parseNode on the fixture graph. A coordinate near B with the third flag
 * false resolves to vertex 2. A semicolon-separated coordinate with that flag true yields a node
 * that is not on a vertex. Unknown id 7 and non-numeric text raise ServiceException with
 * ERR_NODE_NOT_FOUND and ERR_INVALID_PARAMETER.
 */
package de.cm.osm2po.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphFixture;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceHelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesNodesAndRejectsBadOnes() throws Exception {
        Graph graph = GraphFixture.load(tmp.getRoot());
        assertEquals(2, ServiceHelpers.parseNode(graph, "50.0001,8.009", false, true).getId());
        assertFalse(ServiceHelpers.parseNode(graph, "50.0001;8.0099", true, false).isOnVertex());
        assertEquals(ErrorEnum.ERR_NODE_NOT_FOUND, error(graph, "7"));
        assertEquals(ErrorEnum.ERR_INVALID_PARAMETER, error(graph, "B"));
    }

    /**
     * Returns the ErrorEnum of the ServiceException, or null when parsing succeeds.
     */
    private static ErrorEnum error(Graph graph, String node) {
        try {
            ServiceHelpers.parseNode(graph, node, true, true);
            return null;
        } catch (ServiceException e) {
            return e.getErrorEnum();
        }
    }
}
