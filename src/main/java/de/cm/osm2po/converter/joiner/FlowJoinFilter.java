/*
 * Loads child join filters listed in a comma-separated property, each configured under its own
 * prefix, plus optional beans that stay in the shared config only while this filter is open.
 * validate walks the chain from the first filter, following each result's reaction and combining
 * the results; tiledInto then forwards only to the filters validate reached since the previous
 * tiledInto. close removes the beans this filter added and closes the children in reverse order.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chains several join filters; each filter's true/false result selects a
 * reaction that decides which filter runs next or how validation ends.
 */
public class FlowJoinFilter implements JoinFilter {

    private enum ReactionType {
        RESUME, IGNORE, NEXT, EXIT, TRUE, FALSE;
    }

    private static final class Reaction {
        private final ReactionType type;
        private final String next;

        /**
         * Parses "TYPE" or "TYPE:next" case-insensitively; e.g. "next:3" gives NEXT with target
         * "3", while "exit" alone takes defaultNext. An unknown type makes valueOf throw
         * IllegalArgumentException.
         */
        public Reaction(final String typeAndNext, final String defaultNext) {
            String[] tan = typeAndNext.split("\\:");
            type = ReactionType.valueOf(tan[0].trim().toUpperCase());
            next = tan.length > 1 ? tan[1].trim() : defaultNext;
        }

        @Override
        public String toString() {
            return type + ":" + next;
        }
    }

    private static final class Filter {
        private final JoinFilter joinFilter;
        private final Reaction trueReaction;
        private final Reaction falseReaction;
        /**
         * Set by validate and cleared by tiledInto, so only filters visited for the current way
         * receive the tile callback.
         */
        private boolean called;

        private Filter(final JoinFilter joinFilter, final Reaction trueReaction, final Reaction falseReaction) {
            this.joinFilter = joinFilter;
            this.trueReaction = trueReaction;
            this.falseReaction = falseReaction;
        }

        @Override
        public String toString() {
            return joinFilter.getClass().getSimpleName() + " [" + trueReaction + "|" + falseReaction + "]";
        }
    }

    private Config config;
    private Log log;
    /**
     * Each filter is stored twice, under its configured prefix and under its position index as a
     * string, so a reaction target can name either.
     */
    private Map<String, Filter> filterMap;
    private Filter[] filters;
    private String PROP_FILTERS = "joinFilter.filters";

    private String PROP_BEAN = "joinFilter.loadbean";
    private static final String PROP_REACTION = "reaction";

    private List<String> loadedBeanList;

    public FlowJoinFilter() {
        filterMap = new HashMap<String, Filter>();
        // Fixed working capacity during open; the array is trimmed to the real filter count once
        // loading ends.
        filters = new Filter[256];
    }

    @Override
    public void open(final Config config, final String prefix) {
        log = config.getLog();
        log.debug("Opening " + this.getClass().getSimpleName());
        this.loadedBeanList = new ArrayList<String>();
        this.config = config;
        if (prefix != null) {
            PROP_FILTERS = prefix + "." + PROP_FILTERS;
            PROP_BEAN = prefix + "." + PROP_BEAN;
        }

        Map<String, VarBean> beans = config.loadBeans(PROP_BEAN + ".");
        if (!beans.isEmpty()) {
            for (Map.Entry<String, VarBean> entry : beans.entrySet()) {
                // putBean returning false means the name is already present; only beans added here
                // are recorded, so close deletes just those.
                if (config.putBean(entry.getKey(), entry.getValue())) {
                    loadedBeanList.add(entry.getKey());
                }
                else {
                    log.warn(this.getClass().getSimpleName() + ": Bean '" + entry.getKey()
                            + "' already loaded");
                }
            }
        }

        String strFilterPrefixes = config.getProperty(PROP_FILTERS);
        if (null == strFilterPrefixes) {
            log.error("Missing Property: '" + PROP_FILTERS + "'");
            // With no filters, validate finds no first filter and returns true for every way.
            filters = new Filter[0];
        }
        else {
            String[] filterPrefixes = strFilterPrefixes.split(",");
            int nFilters = 0;
            for (int i = 0; i < filterPrefixes.length; i++) {
                String filterPrefix = filterPrefixes[i].trim();
                String classKey = filterPrefix + "." + "joinFilter." + "class";
                String className = config.getProperty(classKey);
                try {
                    JoinFilter joinFilter = (JoinFilter) Config.loadClass(className)
                            .getDeclaredConstructor()
                            .newInstance();
                    log.info("Opening '" + filterPrefix + "' for " + joinFilter.getClass().getSimpleName());
                    joinFilter.open(config, filterPrefix);

                    // Appending "|EXIT" guarantees a second reaction when only one is configured;
                    // e.g. "TRUE" becomes "TRUE|EXIT". The default "NEXT|EXIT" continues on true
                    // and stops on false.
                    String[] reactions = (config.getProperty(filterPrefix + "." + "joinFilter."
                            + PROP_REACTION,
                            "NEXT|EXIT")
                            + "|EXIT").split("\\|");
                    String thisKey = String.valueOf(i);
                    // The default target is the following index; after the last filter that key
                    // has no entry, so the lookup gives null and the walk ends.
                    String nextKey = String.valueOf(i + 1);
                    Reaction trueReaction = new Reaction(reactions[0], nextKey);
                    Reaction falseReaction = new Reaction(reactions[1], nextKey);
                    Filter filter = new Filter(joinFilter, trueReaction, falseReaction);
                    filterMap.put(filterPrefix, filter);
                    filterMap.put(thisKey, filter);
                    filters[nFilters++] = filter;
                }
                catch (Exception e) {
                    // Any failure to load, create, open or parse the reactions of a child aborts
                    // open with a RuntimeException.
                    throw new RuntimeException("Could not create '" + classKey + "' " + className);
                }
            }
            filters = Arrays.copyOf(filters, nFilters);
        }
    }

    @Override
    public void close() {
        for (String bean : loadedBeanList) {
            config.deleteBean(bean);
        }
        // Children are closed in reverse order of opening.
        for (int i = filters.length - 1; i >= 0; --i) {
            filters[i].joinFilter.close();
        }
    }

    @Override
    public boolean validate(final Way way) {
        boolean allValid = true;
        Filter filter = 0 == filters.length ? null : filters[0];
        while (filter != null) {
            boolean valid = filter.joinFilter.validate(way);
            filter.called = true;
            Reaction reaction = valid ? filter.trueReaction : filter.falseReaction;
            // Cases fall through on purpose: RESUME resets allValid to true, then like IGNORE
            // counts this result as valid, then like NEXT moves to the target filter. EXIT stops
            // the walk after this result is folded into allValid, while TRUE and FALSE return at
            // once. E.g. a false result with NEXT moves on but leaves allValid false, whereas
            // IGNORE moves on without affecting it.
            switch (reaction.type) {
            case RESUME:
                allValid = true;
            case IGNORE:
                valid = true;
            case NEXT:
                filter = filterMap.get(reaction.next);
                break;
            case EXIT:
                filter = null;
                break;
            case TRUE:
                return true;
            case FALSE:
                return false;
            }
            allValid &= valid;
        }
        return allValid;
    }

    @Override
    public void tiledInto(final int tileId, final boolean written) {
        for (Filter filter : filters) {
            if (filter.called) {
                // The flag is cleared before forwarding, so the next way starts with no filter
                // marked.
                filter.called = false;
                filter.joinFilter.tiledInto(tileId, written);
            }
        }
    }
}
