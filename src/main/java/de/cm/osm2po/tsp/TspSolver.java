package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * Orders the points of a TspDefaultMatrix into a short tour.
 * Implementations need a no-argument constructor (TspHandler loads them by class name).
 */
public interface TspSolver {

    void init(TspDefaultMatrix matrix, Properties params, Log log);

    /**
     * Improves the tour (indexes into the matrix's points) in place. The first point stays
     * first and the last stays last. Returns false when no tour exists, i.e. the tour still
     * holds a leg that cannot be driven.
     */
    boolean solveTour(int[] tour);
}
