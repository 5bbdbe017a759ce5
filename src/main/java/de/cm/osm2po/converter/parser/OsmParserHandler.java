package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;

import java.util.Map;

/**
 * Receives the objects an {@link OsmParser} reads. The parser fills id, position, refs or
 * members and passes the raw tags (in document order); the handler resolves the tags.
 * Parsers may reuse the objects and the map: keep nothing past the call.
 */
public interface OsmParserHandler {

    void open(Config config);

    void onNode(OsmNode node, Map<String, String> tags);

    void onWay(OsmWay way, Map<String, String> tags);

    void onRelation(OsmRelation relation, Map<String, String> tags);

    void close();
}
