/*
 * Accepts every way that does not report itself invalid; it needs no configuration and ignores
 * tiling notifications.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

public class ValidWayJoinFilter implements JoinFilter {
    
    @Override
    public void open(Config config, String prefix) {}
    
    @Override
    public void close() {}
    
    @Override
    public boolean validate(Way way) {
        // The result is simply the negation of isInvalid.
        if(way.isInvalid()) return false;
        return true;
    }
    
    @Override
    public void tiledInto(int tileId, boolean written) {
        // ignore
    }
}
