package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

/**
 * Receives the objects an {@link OsmParser} reads.
 */
public interface OsmParserHandler {

    void open(Config config);

    void close();
}
