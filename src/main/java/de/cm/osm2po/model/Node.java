package de.cm.osm2po.model;

/**
 * A node of a {@link Way}; its id may be changed (ExtractorJoinFilter's id offsets).
 */
public class Node extends OsmNode {

    public void setId(long id) {
        this.id = id;
    }
}
