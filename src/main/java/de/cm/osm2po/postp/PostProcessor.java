package de.cm.osm2po.postp;

import de.cm.osm2po.Config;

/**
 * A user's plug-in that Main runs before (index &lt; 0) or after the conversion (cmd p).
 */
public interface PostProcessor {

    void run(Config config, int index) throws Exception;
}
