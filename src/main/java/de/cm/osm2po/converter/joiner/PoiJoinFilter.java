/*
 * Links POIs to street nodes by proximity and exports the links as an OSM XML file. open must run
 * first: it builds the way and POI filters, fetches the PoiExtension from a configured bean,
 * resolves the target file and creates the result map. validate is then called per way and
 * records, for each POI, the nearest node among the matching ways seen, while widening a bounding
 * box around every checked node. close writes the XML from that map and then reports POIs inside
 * the box that received no node.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * A connector that connects POIs and streets based on proximity and writes
 * the result into an OSM-File.
 */
public class PoiJoinFilter implements JoinFilter {

    /**
     * Appended to every node and way element written to the XML file.
     */
    static private final String VERSION_ATTR = "version=\"1\"";
    
    /**
     * Property keys, rewritten by open to "prefix.key" when a prefix is given, e.g. prefix "x"
     * turns this into "x.joinFilter.poiBean".
     */
    private String PROP_POIBEAN = "joinFilter.poiBean";
    private String PROP_POICLAZZES = "joinFilter.poiClazzes";
    private String PROP_XMLFILE = "joinFilter.xmlFile";
    private String PROP_XMLTAG = "joinFilter.xmlTag";
    private String PROP_DEBUG = "joinFilter.debug";
    private String PROP_CLAZZES = "joinFilter.clazzes";
    private String PROP_FLAGS = "joinFilter.flags";
    
    private PoiExtension poiExt;
    private Log log;
    private boolean debugErrors;
    
    /**
     * Bounding box of all way nodes checked in validate; logStatistics only counts POIs that lie
     * inside it.
     */
    private double lat1, lon1, lat2, lon2;
    
    private ClazzFlagPredicate poiFilter;

    /**
     * A filter rule set to define which Ways (Edges) 
     * should be joined to the Nodes. 
     */
    private ClazzFlagPredicate wayFilter;
    
    /**
     * XML file to write <code>POI<->Way</code> connections into.
     */
    private File toFile;

    /**
     * Key is the POI index, Value is the closest Way <code>Node</code>
     * together with its distance to the POI.
     */
    private Map<Integer, NearestNode> nearestNodeMap;
    
    /**
     * Extra tag written on every node and way; both stay null unless joinFilter.xmlTag splits into
     * exactly two parts.
     */
    private String tagKey;
    private String tagValue;
    
    /**
     * One per POI index, updated in place by validate whenever a closer way node turns up.
     */
    private static class NearestNode {
        OsmNode node;
        double dist;
    }
    
    /**
     * Opens the connector and prepares the target file for
     * connection information. Missing connections (with respect
     * to the bounding of checked way nodes) are reported on close.
     * 
     * @param prefix Optional Properties Prefix.
     */
    @Override
    public void open(Config config, String prefix) {
        
        // Inverted start values (min above max) so the first real coordinate replaces both
        // corners.
        lat1 = 90;
        lon1 = 180;
        lat2 = -90;
        lon2 = -180;
        
        log = config.getLog();
        
        if (prefix != null) {
            PROP_XMLFILE = prefix + "." + PROP_XMLFILE;
            PROP_POIBEAN = prefix + "." + PROP_POIBEAN;
            PROP_XMLTAG = prefix + "." + PROP_XMLTAG;
            PROP_POICLAZZES = prefix + "." + PROP_POICLAZZES;
            PROP_DEBUG = prefix + "." + PROP_DEBUG;
            
            PROP_CLAZZES = prefix + "." + PROP_CLAZZES;
            PROP_FLAGS = prefix + "." + PROP_FLAGS;
        }
        
        String strFlags = config.getProperty(PROP_FLAGS);
        String strClazzes = config.getProperty(PROP_CLAZZES);
        wayFilter = new ClazzFlagPredicate(strFlags, strClazzes);

        // look up the POI bean
        String beanName = config.getProperty(PROP_POIBEAN);
        // A missing bean aborts with a RuntimeException; the cast requires the bean's value to be
        // a PoiExtension.
        VarBean varBean = config.getBean(beanName);
        if(null == varBean) throw new RuntimeException("No Bean set for " + getClass().getSimpleName());
        log.debug("Using Bean '" + beanName + "'");
        poiExt = (PoiExtension) varBean.get();
        
        String xmlFilePath = config.getProperty(PROP_XMLFILE);
        String osmTag = config.getProperty(PROP_XMLTAG);
        // Boolean.valueOf yields true only for "true" (any case); a missing property gives false.
        debugErrors = Boolean.valueOf(config.getProperty(PROP_DEBUG));
        
        // With no path the file becomes workDir/<prefix>_poi.osm; a bare file name is placed in
        // workDir, while a path with a directory is used as given.
        if(null == xmlFilePath) {
            toFile = new File(config.getWorkDir(), config.getPrefix() + "_poi.osm");
        }
        else {
            toFile = new File(xmlFilePath);
            if(null == toFile.getParent()) toFile = new File(config.getWorkDir(), toFile.getName());
        }
        
        if (osmTag != null) {
            // For example "amenity / fuel" gives key "amenity" and value "fuel"; "a/b/c" has three
            // parts, so only a warning is logged and no tag is written.
            String[] tagKV = osmTag.split("/");
            if (tagKV.length == 2) {
                tagKey = tagKV[0].trim();
                tagValue = tagKV[1].trim();
            } else {
                log.warn("Use '/' to separate key and value of '" + osmTag + "'");
            }
        }
        
        // The POI filter checks clazzes only; flags are passed as null.
        poiFilter = new ClazzFlagPredicate(null, config.getProperty(PROP_POICLAZZES));
        
        nearestNodeMap = new HashMap<Integer, NearestNode>(4096);
    }
    
    @Override
    public void close() {
        // The file is written before the statistics; both read nearestNodeMap, so close must come
        // after all validate calls.
        writeOsmXml();
        logStatistics();
    }

    /**
     * Records for every node of a matching way the closest POI and widens
     * the bounding of checked nodes. Always accepts the way.
     */
    @Override
    public boolean validate(Way way) {

        // Ways that fail the filter are not examined but are still accepted.
        if (wayFilter.matches(way)) {

            for (Node node : way.getNodes()) {

                double lat = node.getLat(); 
                double lon = node.getLon();
                // The extension searches with poiFilter and may return null when it finds no
                // matching POI.
                OsmNode poi = poiExt.findClosestPoiByCoordinate(lat, lon, poiFilter);

                // The box grows for every node of a matching way, even when no POI is found for
                // it.
                if(lat < lat1) lat1 = lat;
                if(lat > lat2) lat2 = lat;
                if(lon < lon1) lon1 = lon;
                if(lon > lon2) lon2 = lon;

                
                if (poi != null) {
                    
                    double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
                    int poiIdx =  poi.getIndex();
                    // Keeps one node per POI: the first node seen, replaced only by a strictly
                    // closer one. For example, node A at 12 and then node B at 8 leaves B, and a
                    // later tie at 8 keeps B.
                    NearestNode nearestNode = nearestNodeMap.get(poiIdx);
                    if(null == nearestNode) {
                        nearestNode = new NearestNode();
                        nearestNode.node = node;
                        nearestNode.dist = dist;
                        nearestNodeMap.put(poiIdx, nearestNode);
                    } 
                    else {
                        if (dist < nearestNode.dist) {
                            nearestNode.dist = dist;
                            nearestNode.node = node;
                        }
                    }
                } // if
            } // for node loop
        }
        // The filter only observes ways, so it never rejects one.
        return true;
    }

    /**
     * Writes a single OSM node element with its tags.
     */
    private void writeNodeXml(Writer xml, OsmNode osmNode, boolean isPoi) throws Exception {
        byte clazz = osmNode.getClazz();
        int flags = osmNode.getFlags();
        VarString vName = osmNode.getName();
        // The name is passed through Utils.stringToXmlUTF8 before being placed in the attribute.
        String name = (null == vName) ? null : Utils.stringToXmlUTF8(vName.toString());
        xml.write("\n  <node id=\"" + osmNode.getId() + "\" lat=\"" + osmNode.getLat() + "\" lon=\"" + osmNode.getLon() + "\" " + VERSION_ATTR + ">");
        xml.write("\n    <tag k=\"ispoi\" v=\"" + isPoi + "\"/>");
        if (name != null) xml.write("\n    <tag k=\"name\" v=\"" + name + "\"/>");
        if (tagKey != null) xml.write("\n    <tag k=\"" + tagKey + "\" v=\"" + tagValue + "\"/>");
        // Clazz and flags tags are left out when their value is zero.
        if (clazz != 0) xml.write("\n    <tag k=\"clazz\" v=\"" + clazz + "\"/>");
        if (flags != 0) xml.write("\n    <tag k=\"flags\" v=\"" + flags + "\"/>");
        xml.write("\n  </node>");
    }
    
    private void writeOsmXml() {
        try {

            // Creates missing parent directories so the PrintWriter can open the file.
            if (toFile.getParentFile() != null) toFile.getParentFile().mkdirs();

            Writer xml = new PrintWriter(toFile);
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"OSM2PO\">");
            
            // The first pass writes all nodes before any way, as OSM files list nodes first. Each
            // entry writes its way node and then its POI, so a way node that is nearest to several
            // POIs is written once per POI.
            for (Map.Entry<Integer, NearestNode> entry : nearestNodeMap.entrySet()) {
                int poiIdx = entry.getKey();
                OsmNode poiNode = poiExt.findByIndex(poiIdx, new OsmNode());
                OsmNode osmNode = entry.getValue().node;
                writeNodeXml(xml, osmNode, false); // A way node
                writeNodeXml(xml, poiNode, true);  // A POI with tag[ispoi] = 'true'
            }
            
            // Way ids are a counter starting at 1. The second pass walks the same unchanged
            // HashMap, so the ways come in the same order as the node pairs.
            long wayId = 0L;
                        
            for (Map.Entry<Integer, NearestNode> entry : nearestNodeMap.entrySet()) {

                wayId++;
                int poiIdx = entry.getKey();
                OsmNode poiNode = poiExt.findByIndex(poiIdx, new OsmNode());
                OsmNode osmNode = entry.getValue().node;
                
                VarString vPoiName = poiNode.getName();
                String poiName = (null == vPoiName) ? null : Utils.stringToXmlUTF8(vPoiName.toString());
                long poiId = poiNode.getId();
                
                // Each way has two node refs, from the way node to the POI, and carries the stored
                // distance as a tag.
                xml.write("\n  <way id=\"" + wayId + "\" " + VERSION_ATTR + ">");
                xml.write("\n    <nd ref=\"" + osmNode.getId() + "\"/>");
                xml.write("\n    <nd ref=\"" + poiId + "\"/>");
                xml.write("\n    <tag k=\"distance\" v=\"" + entry.getValue().dist + "\"/>");
                if (poiName != null) xml.write("\n    <tag k=\"name\" v=\"" + poiName + "\"/>");
                if (tagKey != null) xml.write("\n    <tag k=\"" + tagKey + "\" v=\"" + tagValue + "\"/>");
                xml.write("\n  </way>");
            }

            xml.write("\n</osm>");            
            xml.close();
        }
        catch (Exception e) {
            // Any write failure is rethrown unchecked and ends close before logStatistics runs.
            throw new RuntimeException(e);
        }
    }
    
    private void logStatistics() {
        
        // report
        int nMissing = 0;
        int nPois = 0;

        // The box built from the corners collected in validate limits which POIs are expected to
        // be connected.
        Bounding bounding = new Bounding(lat1, lon1, lat2, lon2); 
        log.info("Checking missing connections in " + toFile.getName() + "\ninside " + bounding);
        
        // Walks POI indexes upward from 0 and stops at the first index for which findByIndex
        // returns null.
        for (int poiIdx = 0;; poiIdx++) {
            
            OsmNode poi = poiExt.findByIndex(poiIdx, new OsmNode());
            if(null == poi) break;
            
            // nPois counts the POIs that match the filter and lie inside the box; nMissing counts
            // those among them that have no entry in the map.
            if (poiFilter.matches(poi) && bounding.contains(poi)) {
                if(null == nearestNodeMap.get(poiIdx)) {
                    nMissing++;
                    if (debugErrors) log.debug(poi.getName() + " NOT connected: " + poi);
                }
                nPois++;
            }
        }

        if (0 == nMissing) log.info(Utils.DF(nPois) + " POIs checked, all connected.");
        else {
            String msg = Utils.DF(nPois) + " POIs checked, " + Utils.DF(nMissing)
                    + " connections missing."; 
            // Without debug, the hint names the full property key, including any prefix added in
            // open.
            if(debugErrors) msg += "\nDetailed Logs on Debug-Level.";
            else msg += "\nSet " + PROP_DEBUG + "=true to see details.";
            log.warn(msg);            
        }
    }

    /**
     * Tiling events do not affect this filter.
     */
    @Override
    public void tiledInto(int tileId, boolean written) {
        // ignore
    }
}
