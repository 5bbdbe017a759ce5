package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * A conversion step that Main runs: init, run, close.
 */
public interface Processor {

    void init(Config config);

    void run();

    void close();
}
