package de.cm.osm2po.model;

/**
 * An object with an OSM id and an index, e.g. its position in a GraphExtension.
 */
public interface OsmObject {

    long getId();

    void setIndex(int index);

    int getIndex();
}
