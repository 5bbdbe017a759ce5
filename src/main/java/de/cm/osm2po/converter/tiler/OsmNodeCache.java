package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.LongLongBag;

import java.util.HashMap;
import java.util.Map;

/**
 * The nodes of a tile in memory: id to position (lat and lon as 1e-7 ints packed into a
 * long) for all, plus the whole node for the few that are not lat/lon only.
 * Call {@link #sort()} after the last {@link #add(OsmNode)}.
 */
public class OsmNodeCache {

    private final LongLongBag positions = new LongLongBag();
    private final Map<Long, OsmNode> complexNodes = new HashMap<Long, OsmNode>();

    public void add(OsmNode node) {
        long lat = Math.round(node.getLat() * 1e7);
        long lon = Math.round(node.getLon() * 1e7);
        positions.add(node.getId(), lat << 32 | (lon & 0xffffffffL));
        if (!node.isLatLonOnly()) {
            OsmNode copy = new OsmNode().set(node.getId(), node.getLat(), node.getLon());
            copy.setTags(node.getClazz(), node.getFlags(), node.getName());
            complexNodes.put(node.getId(), copy);
        }
    }

    public void sort() {
        positions.sort();
    }

    public boolean contains(long id) {
        return positions.get(id) != Long.MIN_VALUE;
    }

    /** A new Node for the id (each call its own instance), or null if not cached. */
    public Node getAsNode(long id) {
        long position = positions.get(id);
        if (Long.MIN_VALUE == position) {
            return null;
        }
        Node node = new Node();
        node.set(id, (int) (position >> 32) / 1e7, (int) position / 1e7);
        OsmNode complex = complexNodes.get(id);
        if (complex != null) {
            node.setTags(complex.getClazz(), complex.getFlags(), complex.getName());
        }
        return node;
    }

    /** The number of cached nodes that are not lat/lon only. */
    public long getUsedCache() {
        return complexNodes.size();
    }

    public void clear() {
        positions.clear();
        complexNodes.clear();
    }
}
