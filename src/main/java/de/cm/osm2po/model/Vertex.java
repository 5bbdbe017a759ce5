package de.cm.osm2po.model;

/**
 * A vertex of the graph (a junction or way end) as GraphBuilder hands it to the
 * GraphBuildInterceptor: its id 1..n and position.
 */
public class Vertex {

    private final int id;
    private final double lat;
    private final double lon;

    public Vertex(int id, double lat, double lon) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
    }

    public int getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
