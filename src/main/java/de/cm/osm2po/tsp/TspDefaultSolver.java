package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * Local search on the cost matrix: 2-opt (reverse a stretch, the costs may be asymmetric)
 * and or-opt (move a stretch of 1 to 3 points elsewhere) until neither finds a gain.
 * Only strict gains are taken, so the tour never gets longer than the order given.
 * The first and the last position stay fixed (in a ring both hold the start).
 * Gains compare sums of costs, never differences, so that an UNREACHABLE leg weighs the same
 * on both sides and only a move that drops one counts as a gain.
 */
public class TspDefaultSolver implements TspSolver {

    private static final double EPS = 1e-9;

    private double[][] costs;
    private Log log;

    @Override
    public void init(TspDefaultMatrix matrix, Properties params, Log log) {
        this.costs = matrix.getCosts();
        this.log = log;
    }

    @Override
    public boolean solveTour(int[] tour) {
        double before = length(tour);
        while (twoOpt(tour) | orOpt(tour)) {
            // repeat until no move gains
        }
        double after = length(tour);
        log.debug("TSP tour cost " + before + " -> " + after);
        for (int i = 1; i < tour.length; i++) {
            if (costs[tour[i - 1]][tour[i]] == TspDefaultMatrix.UNREACHABLE) {
                return false;
            }
        }
        return true;
    }

    private double length(int[] tour) {
        double sum = 0;
        for (int i = 1; i < tour.length; i++) {
            sum += costs[tour[i - 1]][tour[i]];
        }
        return sum;
    }

    /** Reverses tour[i..j] when that gains; inner legs are summed since they change direction. */
    private boolean twoOpt(int[] t) {
        boolean improved = false;
        int last = t.length - 2;
        for (int i = 1; i < last; i++) {
            double fwd = 0; // inner legs i..j as they are
            double rev = 0; // inner legs i..j reversed
            for (int j = i + 1; j <= last; j++) {
                fwd += costs[t[j - 1]][t[j]];
                rev += costs[t[j]][t[j - 1]];
                double oldCost = costs[t[i - 1]][t[i]] + fwd + costs[t[j]][t[j + 1]];
                double newCost = costs[t[i - 1]][t[j]] + rev + costs[t[i]][t[j + 1]];
                if (newCost < oldCost - EPS) {
                    for (int a = i, b = j; a < b; a++, b--) {
                        int z = t[a];
                        t[a] = t[b];
                        t[b] = z;
                    }
                    improved = true;
                    fwd = 0;
                    rev = 0;
                    for (int k = i + 1; k <= j; k++) {
                        fwd += costs[t[k - 1]][t[k]];
                        rev += costs[t[k]][t[k - 1]];
                    }
                }
            }
        }
        return improved;
    }

    /** Moves the stretch t[i..i+len-1] between two other neighbours when that gains. */
    private boolean orOpt(int[] t) {
        boolean improved = false;
        int n = t.length;
        for (int len = 1; len <= 3; len++) {
            for (int i = 1; i + len < n; i++) {
                int s0 = t[i];
                int s1 = t[i + len - 1];
                int prev = t[i - 1];
                int next = t[i + len];
                for (int k = 0; k < n - 1; k++) {
                    if (k >= i - 1 && k < i + len) {
                        continue; // the gap must lie outside the stretch
                    }
                    int a = t[k];
                    int b = t[k + 1];
                    double oldCost = costs[prev][s0] + costs[s1][next] + costs[a][b];
                    double newCost = costs[prev][next] + costs[a][s0] + costs[s1][b];
                    if (newCost < oldCost - EPS) {
                        move(t, i, len, k);
                        improved = true;
                        break;
                    }
                }
            }
        }
        return improved;
    }

    /** Moves t[i..i+len-1] into the gap after position k (k outside the stretch). */
    private static void move(int[] t, int i, int len, int k) {
        int[] stretch = new int[len];
        System.arraycopy(t, i, stretch, 0, len);
        if (k < i) {
            System.arraycopy(t, k + 1, t, k + 1 + len, i - k - 1);
            System.arraycopy(stretch, 0, t, k + 1, len);
        } else {
            System.arraycopy(t, i + len, t, i, k + 1 - i - len);
            System.arraycopy(stretch, 0, t, k + 1 - len, len);
        }
    }
}
