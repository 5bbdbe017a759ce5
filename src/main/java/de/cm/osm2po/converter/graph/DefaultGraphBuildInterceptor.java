/*
 * Packs way and node classification data into each edge's flags while a graph is built. onWay
 * stores the current way and onEdgeCreate reads it, so onWay must run before the edges of that way
 * are created; the other callbacks do nothing here.
 */
package de.cm.osm2po.converter.graph;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;

import java.io.File;

public class DefaultGraphBuildInterceptor implements GraphBuildInterceptor {
    private SegmentedWay way;

    @Override
    public void onWay(SegmentedWay way) {
        this.way = way;
    }

    @Override
    public void onEdgeCreate(Edge edge, int segmentIdx, boolean reverse) {
        // customize here.

        Node targetNode = reverse ? way.getSourceNode(segmentIdx) : way.getTargetNode(segmentIdx);
        int wayClazz = way.getClazz() & 0x00ff;

        int nodeClazz = targetNode.getClazz() & 0x00ff;

        int wayFlags = way.getFlags() & 0x00ff;
        int wayInternFlags = way.getInternFlags() & 0x00ff;

        // Byte layout from high to low is intern flags, way flags, target node clazz, way clazz;
        // e.g. intern 1, flags 2, node 3, clazz 4 gives 0x01020304, and the 0xff masks above keep
        // each value to its own byte.
        int flags = (wayInternFlags << 24) | (wayFlags << 16) | (nodeClazz << 8) | wayClazz;
        edge.setFlags(flags);
    }

    //
    // Unused in base impl. Customize as needed (in subclasses).
    //

    @Override
    public void onOpen(Config config) {
    }

    @Override
    public void onClose(File gFile) {
    }

    @Override
    public void onVertex(Vertex vertex) {
    }

    @Override
    public void onEdgePosition(int edgeIdx, Edge edge) {
    }
}
