/*
 * Decides which ways survive the join step: open is called once to read prefixed settings, then
 * validate is asked about each way. open turns the properties into a default speed, an optional
 * set of clazz bytes and optional bounding areas, all kept in fields that validate reads, so open
 * must run first. validate weighs relation memberships, then the clazz set, then whether either
 * end of the way lies inside an area. tiledInto and close do nothing.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Boundings;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarString;

import java.util.HashSet;
import java.util.Set;

public class DefaultJoinFilter implements JoinFilter {
    /**
     * Key names are fields rather than constants because open prepends the prefix to them; a
     * second open with a prefix would prefix them again.
     */
    protected String PROP_BOUNDINGS = "joinFilter.boundings";
    protected String PROP_LONLAT_ORDER = "joinFilter.boundings.longitudeFirst";
    protected String PROP_DEFAULT_SPEED = "joinFilter.defaultSpeed";
    protected String PROP_ROUTEWAYCLAZZES = "joinFilter.routeWayClazzes";

    private Boundings[] boundings;
    private Log log;
    private int defaultSpeed;
    private Set<Byte> routeWayClazzSet;

    @Override
    public void tiledInto(int tileId, boolean written) {
    }

    @Override
    public void open(Config config, String prefix) {
        this.log = config.getLog();

        if (null == log) {
            log = Log.empty();
        }
        if (prefix != null) {
            PROP_BOUNDINGS = prefix + "." + PROP_BOUNDINGS;
            PROP_LONLAT_ORDER = prefix + "." + PROP_LONLAT_ORDER;
            PROP_DEFAULT_SPEED = prefix + "." + PROP_DEFAULT_SPEED;
            PROP_ROUTEWAYCLAZZES = prefix + "." + PROP_ROUTEWAYCLAZZES;
        }

        // Falls back to 30 when unset; a non-numeric value makes parseInt throw
        // NumberFormatException.
        defaultSpeed = Integer.parseInt(config.getProperty(PROP_DEFAULT_SPEED, "30"));

        String routeWayClazzes = config.getProperty(PROP_ROUTEWAYCLAZZES);
        if (routeWayClazzes != null) {
            routeWayClazzSet = new HashSet<Byte>();
            for (String strClazz : routeWayClazzes.split(",")) {
                // Each comma-separated entry must parse as a byte in -128..127, so "1, 2" gives
                // {1, 2}; anything else makes Byte.valueOf throw.
                routeWayClazzSet.add(Byte.valueOf(strClazz.trim()));
            }
        }

        String strBoundings = config.getProperty(PROP_BOUNDINGS);
        if (strBoundings != null) {
            // Boolean.valueOf gives false for an absent value or any text other than "true", so
            // latitude comes first by default.
            boolean lonFirst = Boolean.valueOf(config.getProperty(PROP_LONLAT_ORDER)).booleanValue();
            // Areas are separated by semicolons, and each piece is handed to the Boundings
            // constructor.
            String[] sbs = strBoundings.split(";");
            log.info("Parsing " + sbs.length + " boundings, longitudeFirst=" + lonFirst);
            boundings = new Boundings[sbs.length];
            for (int i = 0; i < sbs.length; i++) {
                Boundings poly = new Boundings(sbs[i], lonFirst);
                boundings[i] = poly;
                log.debug(poly.toString());
            }
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean validate(Way way) {
        boolean validByRelation = false;
        if (way.getMemberships() != null) {
            for (Membership membership : way.getMemberships()) {
                // Masking with ~0xf clears the low four bits: -111 masks to -112 and counts as a
                // route membership, while -128 through -113 all mask to -128 and are skipped.
                byte relationClazz = membership.getClazz();
                // upper bits of the relation clazz: -128 excludes, -112 marks a route membership
                if (-128 != (~0xf & relationClazz)) {
                    validByRelation = true;
                    if (-112 == (~0xf & relationClazz)) {
                        way.setRouteMember(true);
                        VarString relationName = membership.getName();
                        // Only exact clazz -111 lends its name, and only to a way whose own name
                        // is empty.
                        if (-111 == relationClazz && way.getName().isEmpty() && relationName != null) {
                            way.setName(relationName);
                        }
                        if (way.getKmh() <= 0) {
                            way.setKmh(defaultSpeed);
                        }
                    }
                }
            }
        }
        // One qualifying membership bypasses both checks below; otherwise an invalid way is
        // dropped, as is a listed clazz unless the way is already a route member.
        if (!validByRelation) {
            if (way.isInvalid()) {
                return false;
            }
            if (!way.isRouteMember()) {
                if (routeWayClazzSet != null && routeWayClazzSet.contains(way.getClazz())) {
                    return false;
                }
            }
        }

        // check boundings (this should be the last step in this method)
        if (null == boundings) {
            return true;
        }

        // Only the first and last nodes are tested, so a way passing through an area with both
        // ends outside is rejected; an empty node array would throw here.
        Node[] nodes = way.getNodes();
        int firstIndex = 0;
        int lastIndex = nodes.length - 1;

        double lat1 = nodes[firstIndex].getLat();
        double lon1 = nodes[firstIndex].getLon();

        double lat2 = nodes[lastIndex].getLat();
        double lon2 = nodes[lastIndex].getLon();

        for (int i = 0; i < boundings.length; i++) { // boundings are OR'ed
            if (boundings[i].contains(lat1, lon1)) {
                return true;
            }
            if (boundings[i].contains(lat2, lon2)) {
                return true;
            }
        }
        // Reached only when no area contains either endpoint.
        return false;
    }
}
