/*
 * An axis-aligned lat/lon box, normalised so that any two opposite corners work, with an inclusive
 * point test.
 */
package de.cm.osm2po.model;

/**
 * A lat/lon box given by two corners.
 */
public class Bounding {

    private final double lat1, lon1, lat2, lon2;

    public Bounding(double lat1, double lon1, double lat2, double lon2) {
        // Sorting the corners lets contains use plain range checks, e.g. (10,5) and (2,8) become
        // lat 2..10 and lon 5..8.
        this.lat1 = Math.min(lat1, lat2);
        this.lon1 = Math.min(lon1, lon2);
        this.lat2 = Math.max(lat1, lat2);
        this.lon2 = Math.max(lon1, lon2);
    }

    public boolean contains(OsmNode node) {
        double lat = node.getLat();
        double lon = node.getLon();
        // The bounds are inclusive, so a node lying on an edge counts as inside.
        return lat >= lat1 && lat <= lat2 && lon >= lon1 && lon <= lon2;
    }

    @Override
    public String toString() {
        return "Bounding (" + lat1 + "," + lon1 + ") - (" + lat2 + "," + lon2 + ")";
    }
}
