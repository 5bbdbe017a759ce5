package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

import java.io.InputStream;

/**
 * Reads OSM data from a stream and hands each object to an {@link OsmParserHandler}.
 */
public interface OsmParser {

    void open(InputStream in, OsmParserHandler handler, Config config);

    void parse();

    void close();
}
