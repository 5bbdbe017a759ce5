package de.cm.osm2po.model;

/**
 * A polygon given as a list of coordinates "lat,lon,lat,lon,..." (lon first if so told);
 * two points stand for the box they span.
 */
public class Boundings {

    private final double[] lats;
    private final double[] lons;

    public Boundings(String csv, boolean lonFirst) {
        String[] values = csv.trim().split("[,\\s]+");
        int n = values.length / 2;
        double[] lats = new double[n];
        double[] lons = new double[n];
        for (int i = 0; i < n; i++) {
            double a = Double.parseDouble(values[2 * i]);
            double b = Double.parseDouble(values[2 * i + 1]);
            lats[i] = lonFirst ? b : a;
            lons[i] = lonFirst ? a : b;
        }
        if (2 == n) {
            lats = new double[] {lats[0], lats[0], lats[1], lats[1]};
            lons = new double[] {lons[0], lons[1], lons[1], lons[0]};
        }
        this.lats = lats;
        this.lons = lons;
    }

    /** Even-odd rule: a ray from the point crosses the edges an odd number of times. */
    public boolean contains(double lat, double lon) {
        boolean inside = false;
        for (int i = 0, j = lats.length - 1; i < lats.length; j = i++) {
            if ((lats[i] > lat) != (lats[j] > lat)
                    && lon < (lons[j] - lons[i]) * (lat - lats[i]) / (lats[j] - lats[i]) + lons[i]) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Boundings");
        for (int i = 0; i < lats.length; i++) {
            sb.append(" (").append(lats[i]).append(',').append(lons[i]).append(')');
        }
        return sb.toString();
    }
}
