/*
 * Accepts a way only when it matches a clazz/flag predicate built from configuration, optionally
 * rejecting ways that report themselves invalid first.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.Way;

public class ClazzJoinFilter implements JoinFilter {
    private String PROP_CLAZZES = "joinFilter.clazzes";
    private String PROP_FLAGS = "joinFilter.flags";
    private String PROP_VALIDATEWAY = "joinFilter.validateWay";

    private ClazzFlagPredicate wayFilter;
    private boolean validateWay;

    @Override
    public void open(Config config, String prefix) {
        // A non-null prefix is put in front of each key, e.g. prefix "f1" reads
        // "f1.joinFilter.clazzes".
        if (prefix != null) {
            PROP_CLAZZES = prefix + "." + PROP_CLAZZES;
            PROP_FLAGS = prefix + "." + PROP_FLAGS;
            PROP_VALIDATEWAY = prefix + "." + PROP_VALIDATEWAY;
        }
        String strFlags = config.getProperty(PROP_FLAGS);
        String strClazzes = config.getProperty(PROP_CLAZZES);
        this.wayFilter = new ClazzFlagPredicate(strFlags, strClazzes);
        // A missing property defaults to false, and any value other than a case-insensitive "true"
        // also gives false.
        this.validateWay = Boolean.valueOf(config.getProperty(PROP_VALIDATEWAY, "false")).booleanValue();
    }

    @Override
    public void close() {
    }

    @Override
    public boolean validate(final Way way) {
        // The invalid check runs only when enabled and short-circuits the predicate, so an invalid
        // way is rejected even if its clazz matches.
        if (this.validateWay && way.isInvalid()) {
            return false;
        }
        return this.wayFilter.matches(way);
    }

    @Override
    public void tiledInto(int tileId, boolean written) {
    }
}
