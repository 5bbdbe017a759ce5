package de.cm.osm2po.model;

/**
 * An edge of the graph as GraphBuilder hands it to the GraphBuildInterceptor, which sets its
 * flags. Id = 2*segmentId-1 forward, 2*segmentId reverse, bit 31 set for a oneway segment.
 */
public class Edge {

    private final int id;
    private final int sourceId;
    private final int targetId;
    private final float km;
    private final float h;
    private int flags;

    public Edge(int id, int sourceId, int targetId, float km, float h) {
        this.id = id;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.km = km;
        this.h = h;
    }

    public int getId() {
        return id;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public float getKm() {
        return km;
    }

    public float getH() {
        return h;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
