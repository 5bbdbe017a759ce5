/*
 * Declares the callbacks a graph build interceptor receives: opening with a config, closing with a
 * graph file, and events for ways, vertices, edge creation and edge positions.
 */
package de.cm.osm2po.converter.graph;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;

import java.io.File;

public interface GraphBuildInterceptor {

    public void onOpen(Config config);

    public void onClose(File gFile);

    public void onWay(SegmentedWay way);

    public void onVertex(Vertex vertex);

    public void onEdgeCreate(Edge edge, int segmentIdx, boolean reverse);

    public void onEdgePosition(int edgeIdx, Edge edge);
}
