package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The hull of a set of graph vertices as a closed ring of vertex ids (counter-clockwise,
 * the first id repeated at the end).
 * <p>
 * First the convex hull (Andrew's monotone chain; points of equal position count once).
 * With alpha > 0 the ring is then dug in: an edge a-b of length L is replaced by a-p-b
 * where p is the inner point closest to it (among those projecting onto a-b, on its inner
 * side), as long as that distance is below alpha * L and the new edges neither cross nor
 * touch another edge of the ring. So alpha 0 gives the convex hull, and the larger alpha, the deeper the hull
 * follows bays (a bay of width w and depth d is dug for alpha > d / w).
 * Positions are planar: longitude shrunk by the cosine of the mean latitude.
 */
public class ConcaveHull {

    private final Graph graph;
    private final Log log;
    private double[] xs;
    private double[] ys;

    public ConcaveHull(Graph graph, Log log) {
        this.graph = graph;
        this.log = log;
    }

    public int[] build(int[] vertexIds, float alpha) {
        int n = vertexIds.length;
        xs = new double[n];
        ys = new double[n];
        double[] lats = graph.getVertexLats();
        double[] lons = graph.getVertexLons();
        double latSum = 0;
        for (int i = 0; i < n; i++) {
            ys[i] = lats[vertexIds[i]];
            latSum += ys[i];
        }
        double cos = Math.cos(Math.toRadians(latSum / n));
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            xs[i] = lons[vertexIds[i]] * cos;
            order[i] = i;
        }
        Arrays.sort(order, Comparator.<Integer>comparingDouble(i -> xs[i]).thenComparingDouble(i -> ys[i]));

        // unique positions, sorted by x then y
        int[] pts = new int[n];
        int m = 0;
        for (int i : order) {
            if (m == 0 || xs[i] != xs[pts[m - 1]] || ys[i] != ys[pts[m - 1]]) {
                pts[m++] = i;
            }
        }

        // Andrew's monotone chain: lower hull, then upper hull
        int[] chain = new int[2 * m];
        int k = 0;
        for (int i = 0; i < m; i++) {
            while (k >= 2 && cross(chain[k - 2], chain[k - 1], pts[i]) <= 0) {
                k--;
            }
            chain[k++] = pts[i];
        }
        for (int i = m - 2, lower = k + 1; i >= 0; i--) {
            while (k >= lower && cross(chain[k - 2], chain[k - 1], pts[i]) <= 0) {
                k--;
            }
            chain[k++] = pts[i];
        }
        List<Integer> ring = new ArrayList<>();
        for (int i = 0; i < Math.max(k - 1, 1); i++) {
            ring.add(chain[i]);
        }

        if (alpha > 0) {
            dig(ring, Arrays.copyOf(pts, m), alpha);
        }
        log.debug("Hull of " + n + " points has " + ring.size() + " points");

        int[] hull = new int[ring.size() + 1];
        for (int i = 0; i < ring.size(); i++) {
            hull[i] = vertexIds[ring.get(i)];
        }
        hull[ring.size()] = hull[0];
        return hull;
    }

    private void dig(List<Integer> ring, int[] pts, float alpha) {
        boolean[] onRing = new boolean[xs.length];
        for (int i : ring) {
            onRing[i] = true;
        }
        int i = 0;
        while (i < ring.size()) {
            int a = ring.get(i);
            int b = ring.get((i + 1) % ring.size());
            double dx = xs[b] - xs[a];
            double dy = ys[b] - ys[a];
            double len2 = dx * dx + dy * dy;
            int best = -1;
            double bestDist = Double.MAX_VALUE;
            for (int p : pts) {
                if (onRing[p]) {
                    continue;
                }
                double px = xs[p] - xs[a];
                double py = ys[p] - ys[a];
                double t = (px * dx + py * dy) / len2;
                double dist = dx * py - dy * px; // >= 0: left of a-b, inside a ccw ring
                if (t > 0 && t < 1 && dist >= 0 && dist < bestDist) {
                    bestDist = dist;
                    best = p;
                }
            }
            // bestDist is distance * L, so distance < alpha * L reads bestDist < alpha * L * L
            if (best >= 0 && bestDist < alpha * len2
                    && !crossesRing(ring, a, best) && !crossesRing(ring, best, b)) {
                ring.add(i + 1, best);
                onRing[best] = true; // stay on i to dig a-best further
            } else {
                i++;
            }
        }
    }

    /** True if segment p-q crosses or touches an edge of the ring that does not share an end with it. */
    private boolean crossesRing(List<Integer> ring, int p, int q) {
        int size = ring.size();
        for (int i = 0; i < size; i++) {
            int a = ring.get(i);
            int b = ring.get((i + 1) % size);
            if (a == p || a == q || b == p || b == q) {
                continue;
            }
            if (Math.signum(cross(p, q, a)) * Math.signum(cross(p, q, b)) <= 0
                    && Math.signum(cross(a, b, p)) * Math.signum(cross(a, b, q)) <= 0) {
                return true;
            }
        }
        return false;
    }

    /** Cross product of o->a and o->b: positive when o, a, b turn left. */
    private double cross(int o, int a, int b) {
        return (xs[a] - xs[o]) * (ys[b] - ys[o]) - (ys[a] - ys[o]) * (xs[b] - xs[o]);
    }
}
