/*
 * Accepts a way for joining only when it passes a class and flag rule and at least one of its
 * nodes lies within a configured distance of the closest matching POI. The POIs come from a POI
 * extension held in a named bean. open must run before validate: it resolves the property keys,
 * builds both predicates, reads the distance and fetches the POI extension. validate then walks
 * the way's nodes in order and stops at the first one close enough. close and tiledInto do
 * nothing.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;

/**
 * A Filter without side-effects, accepting only ways having a node
 * closer than the configured distance to a matching POI.
 */
public class ProximityJoinFilter implements JoinFilter {
    
    private String PROP_POIDIST = "joinFilter.poiDistance";
    private String PROP_POIBEAN = "joinFilter.poiBean";
    private String PROP_POICLAZZES = "joinFilter.poiClazzes";
    private String PROP_CLAZZES = "joinFilter.clazzes";
    private String PROP_FLAGS = "joinFilter.flags";
    
    private PoiExtension poiExt;

    private double perimeter;

    private ClazzFlagPredicate poiFilter;

    /**
     * A filter rule set to define which Ways (Edges) should be joined 
     * to the Nodes. 
     */
    private ClazzFlagPredicate wayFilter;
    private Log log;

    @Override
    public void open(Config config, String prefix) {
        
        log = config.getLog();

        // With prefix "a", each key such as "joinFilter.poiDistance" becomes
        // "a.joinFilter.poiDistance".
        if(prefix != null) {
            PROP_POIBEAN = prefix + "." + PROP_POIBEAN;
            PROP_POIDIST = prefix + "." +PROP_POIDIST;
            PROP_POICLAZZES = prefix + "." + PROP_POICLAZZES;
            
            PROP_CLAZZES = prefix + "." + PROP_CLAZZES;
            PROP_FLAGS = prefix + "." + PROP_FLAGS;
        }

        String strFlags = config.getProperty(PROP_FLAGS);
        String strClazzes = config.getProperty(PROP_CLAZZES);
        wayFilter = new ClazzFlagPredicate(strFlags, strClazzes);

        // Falls back to "5" when the property is absent; a non-numeric value makes Double.valueOf
        // throw NumberFormatException.
        perimeter = Double.valueOf(config.getProperty(PROP_POIDIST, "5"));

        // look up the POI bean
        String beanName = config.getProperty(PROP_POIBEAN);
        VarBean varBean = config.getBean(beanName);
        // A missing bean aborts open, so validate never runs without a POI source.
        if(null == varBean) throw new RuntimeException("No Bean set for " + getClass().getSimpleName());
        log.note("Using Nodes of Bean '" + beanName + "'");
        // The cast throws ClassCastException if the bean holds anything other than a PoiExtension.
        poiExt = (PoiExtension) varBean.get();
        poiFilter = new ClazzFlagPredicate(null, config.getProperty(PROP_POICLAZZES));
    }
    
    @Override
    public boolean validate(Way way) {

        if (wayFilter.matches(way)) {
            
            for (Node node : way.getNodes()) {
                
                double lat = node.getLat(); 
                double lon = node.getLon();
                // Only the single closest matching POI is tested, so a node counts as close only
                // if that one POI is within range.
                OsmNode poi = poiExt.findClosestPoiByCoordinate(lat, lon, poiFilter);
                
                if (poi != null) {
                    
                    double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
                    // The comparison is strict: a distance exactly equal to the perimeter does not
                    // qualify.
                    if(dist < perimeter) return true;
                } 
            } 
        }
        // Reached when the way fails wayFilter, has no nodes, or none of its nodes is close
        // enough.
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public void tiledInto(int tileId, boolean written) {
        // ignore
    }
}
