package de.cm.osm2po.misc;

public final class ZoneUtils {

    private ZoneUtils() {
    }

    /**
     * Square zones of zoneSize hundredths of a degree, numbered row-major from (-90, -180).
     */
    public static int createZoneId(double lat, double lon, byte zoneSize) {
        int nCols = (36000 + zoneSize - 1) / zoneSize;
        int row = (int) Math.floor((lat + 90.) * 100. / zoneSize);
        int col = (int) Math.floor((lon + 180.) * 100. / zoneSize);
        return row * nCols + col;
    }
}
