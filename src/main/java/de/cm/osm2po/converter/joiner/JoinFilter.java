package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * Decides which resolved ways the Joiner writes ({@code joinFilter.class}, default
 * {@link DefaultJoinFilter}).
 */
public interface JoinFilter {

    /**
     * @param prefix prefix of the filter's properties ({@code prefix.joinFilter.*}), null for none
     */
    void open(Config config, String prefix);

    /**
     * @return true if the way is to be written
     */
    boolean validate(Way way);

    /**
     * Called after each validated way, written or not: tileId is the tile whose file takes it,
     * -1 for the shared file.
     */
    void tiledInto(int tileId, boolean written);

    void close();
}
