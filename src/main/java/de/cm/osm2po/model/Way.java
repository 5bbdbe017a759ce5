package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;

import java.util.ArrayList;
import java.util.List;

/**
 * A joined way: the tag fields of its {@link OsmWay} with its resolved nodes, and the
 * memberships of the relations naming it (join time only, not written).
 * <p>
 * Layout: the OsmWay's fields up to its name, byte routeMember (0/1), int n, then n
 * {@link OsmNode} records.
 */
public class Way extends OsmWay {

    private Node[] nodes;
    private List<Membership> memberships;
    private boolean routeMember;

    public Way() {
    }

    /** A way with the tag fields of the given raw way and its resolved nodes. */
    public Way(OsmWay osmWay, Node[] nodes) {
        copyTags(osmWay);
        this.nodes = nodes;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Node[] getNodes() {
        return nodes;
    }

    /** The memberships, or null when the way belongs to no relation. */
    public List<Membership> getMemberships() {
        return memberships;
    }

    public void addMembership(Membership membership) {
        if (null == memberships) {
            memberships = new ArrayList<Membership>(2);
        }
        memberships.add(membership);
    }

    public boolean isRouteMember() {
        return routeMember;
    }

    public void setRouteMember(boolean routeMember) {
        this.routeMember = routeMember;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        writeTags(outStream);
        outStream.writeByte((byte) (routeMember ? 1 : 0));
        outStream.writeInt(nodes.length);
        for (Node node : nodes) {
            node.writeToStream(outStream);
        }
    }

    @Override
    public Way readFromStream(InStream inStream) {
        readTags(inStream);
        memberships = null;
        routeMember = inStream.readByte() != 0;
        nodes = new Node[inStream.readInt()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new Node();
            nodes[i].readFromStream(inStream);
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Way ").append(tagsToString());
        sb.append(routeMember ? " routeMember" : "").append(" nodes=[");
        for (int i = 0; i < nodes.length; i++) {
            sb.append(i > 0 ? "," : "").append(nodes[i].getId());
        }
        return sb.append(']').toString();
    }
}
