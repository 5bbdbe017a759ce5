package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;

import java.util.Arrays;

/**
 * A joined {@link Way} split at its junctions into segments (Segmenter writes them to
 * sw_segments.2po). Segment i runs from node getSegmentNodes(i)[0], vertex getSourceVertexId(i),
 * to the last of them, vertex getTargetVertexId(i); its segment id is getFirstSegmentId() + i.
 * <p>
 * Layout: the Way's layout, then int firstSegmentId, int n (segments + 1), and n times
 * int nodeIdx (index into the nodes) and int vertexId.
 */
public class SegmentedWay extends Way {

    private int firstSegmentId;
    private int[] nodeIdxs;
    private int[] vertexIds;

    public SegmentedWay() {
    }

    public SegmentedWay(Way way, int firstSegmentId, int[] nodeIdxs, int[] vertexIds) {
        super(way, way.getNodes());
        setRouteMember(way.isRouteMember());
        this.firstSegmentId = firstSegmentId;
        this.nodeIdxs = nodeIdxs;
        this.vertexIds = vertexIds;
    }

    public int getNumberOfSegments() {
        return nodeIdxs.length - 1;
    }

    public int getFirstSegmentId() {
        return firstSegmentId;
    }

    public int getSourceVertexId(int segmentIdx) {
        return vertexIds[segmentIdx];
    }

    public int getTargetVertexId(int segmentIdx) {
        return vertexIds[segmentIdx + 1];
    }

    public Node getSourceNode(int segmentIdx) {
        return getNodes()[nodeIdxs[segmentIdx]];
    }

    public Node getTargetNode(int segmentIdx) {
        return getNodes()[nodeIdxs[segmentIdx + 1]];
    }

    /**
     * @return the nodes of the segment, its source and target included
     */
    public Node[] getSegmentNodes(int segmentIdx) {
        return Arrays.copyOfRange(getNodes(), nodeIdxs[segmentIdx], nodeIdxs[segmentIdx + 1] + 1);
    }

    @Override
    public void writeToStream(OutStream outStream) {
        super.writeToStream(outStream);
        outStream.writeInt(firstSegmentId);
        outStream.writeInt(nodeIdxs.length);
        for (int i = 0; i < nodeIdxs.length; i++) {
            outStream.writeInt(nodeIdxs[i]);
            outStream.writeInt(vertexIds[i]);
        }
    }

    @Override
    public SegmentedWay readFromStream(InStream inStream) {
        super.readFromStream(inStream);
        firstSegmentId = inStream.readInt();
        nodeIdxs = new int[inStream.readInt()];
        vertexIds = new int[nodeIdxs.length];
        for (int i = 0; i < nodeIdxs.length; i++) {
            nodeIdxs[i] = inStream.readInt();
            vertexIds[i] = inStream.readInt();
        }
        return this;
    }

    @Override
    public String toString() {
        return "Segmented" + super.toString() + " firstSegmentId=" + firstSegmentId
                + " nodeIdxs=" + Arrays.toString(nodeIdxs) + " vertexIds=" + Arrays.toString(vertexIds);
    }
}
