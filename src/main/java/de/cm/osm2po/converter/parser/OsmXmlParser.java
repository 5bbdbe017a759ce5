/*
 * Pulls OSM XML through a StAX reader and reports each node, way and relation to the handler when
 * its end tag is reached. Three model objects, the tag map and the ref buffer are reused for every
 * element. A start tag fills the current object, tag, nd and member children add to it, and the
 * matching end tag dispatches it and clears the tags. Calls must come in the order open, parse,
 * close, because parse and close use the reader that open creates.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads OSM XML (node, way with nd, relation with member, tag) through StAX and hands each
 * node, way and relation to the {@link OsmParserHandler}.
 */
public class OsmXmlParser implements OsmParser {

    private InputStream in;
    private OsmParserHandler handler;
    private Log log;
    private XMLStreamReader xml;

    @Override
    public void open(InputStream in, OsmParserHandler handler, Config config) {
        this.in = in;
        this.handler = handler;
        this.log = config.getLog();
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // large planet extracts exceed the JDK's default limit on expanded entities;
            // without DTDs only the predefined ones (&amp; ...) are expanded
            factory.setProperty("jdk.xml.totalEntitySizeLimit", 0);
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xml = factory.createXMLStreamReader(in, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void parse() {
        OsmNode node = new OsmNode();
        OsmWay way = new OsmWay();
        OsmRelation relation = new OsmRelation();
        // A LinkedHashMap keeps tags in document order, as the handler contract promises; a
        // repeated key overwrites its value in place.
        Map<String, String> tags = new LinkedHashMap<String, String>();
        // This buffer doubles when full, e.g. from 256 to 512 at the 257th nd, and is reset only
        // after a way is dispatched.
        long[] refs = new long[256];
        int nRefs = 0;
        // The counters are indexed 0 for nodes, 1 for ways and 2 for relations, the same index the
        // end-element branch computes.
        long[] counts = new long[3];
        try {
            while (xml.hasNext()) {
                int event = xml.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    String name = xml.getLocalName();
                    if ("tag".equals(name)) {
                        tags.put(xml.getAttributeValue(null, "k"), xml.getAttributeValue(null, "v"));
                    } else if ("nd".equals(name)) {
                        if (nRefs == refs.length) {
                            refs = Arrays.copyOf(refs, 2 * nRefs);
                        }
                        refs[nRefs++] = Long.parseLong(xml.getAttributeValue(null, "ref"));
                    } else if ("member".equals(name)) {
                        // member types: 1 node, 2 way, 3 relation
                        int type = "nwr".indexOf(xml.getAttributeValue(null, "type").charAt(0)) + 1;
                        relation.addMember((byte) type, Long.parseLong(xml.getAttributeValue(null, "ref")));
                    } else if ("node".equals(name)) {
                        node.set(id(), Double.parseDouble(xml.getAttributeValue(null, "lat")),
                                Double.parseDouble(xml.getAttributeValue(null, "lon")));
                    } else if ("way".equals(name)) {
                        // The refs are unknown until the way's end tag, so they are set there.
                        way.set(id(), null);
                    } else if ("relation".equals(name)) {
                        relation.set(id());
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    String name = xml.getLocalName();
                    int i = "node".equals(name) ? 0 : "way".equals(name) ? 1 : "relation".equals(name) ? 2 : -1;
                    if (0 == i) {
                        handler.onNode(node, tags);
                    } else if (1 == i) {
                        // The refs are copied to their exact length, so the handler gets an array
                        // of nRefs ids.
                        way.set(way.getId(), Arrays.copyOf(refs, nRefs));
                        handler.onWay(way, tags);
                        nRefs = 0;
                    } else if (2 == i) {
                        handler.onRelation(relation, tags);
                    }
                    if (i >= 0) {
                        tags.clear();
                        // Progress is logged at every millionth element of each kind separately.
                        if (++counts[i] % 1_000_000 == 0) {
                            log.progress(stats(counts) + " - " + Utils.MB());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Parse errors, including a missing or non-numeric id, lat, lon or ref attribute, are
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
        log.info(stats(counts) + " parsed");
    }

    private long id() {
        return Long.parseLong(xml.getAttributeValue(null, "id"));
    }

    private static String stats(long[] counts) {
        return Utils.DF(counts[0]) + " nodes, " + Utils.DF(counts[1]) + " ways, " + Utils.DF(counts[2]) + " relations";
    }

    @Override
    public void close() {
        try {
            // Closing an XMLStreamReader does not close its input source, so the stream is closed
            // explicitly.
            xml.close();
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
