package de.cm.osm2po.extensions;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.OsmNode;

import java.util.ArrayList;
import java.util.List;

/**
 * POIs (OsmNodes) found by coordinate through their zones (ZoneUtils). VarType id 20; a bean
 * file is that type byte followed by the extension. Layout (big-endian, pointers relative to
 * the start of the version int):
 * <pre>
 * int          version (1)
 * byte         zoneSize (hundredths of a degree)
 * long         ptrIndex, ptrDic, ptrEof
 * VarByteArray clazz of each POI index
 * LongIntBag   OSM id to POI index
 * IntIntBag    zone id to POI indexes
 * IndexRaw     at ptrIndex: the OsmNode records, by POI index
 * Dictionary   at ptrDic: VarString lower-case names to POI indexes; ptrEof is the end
 * </pre>
 */
public class PoiExtension extends GeoExtensionBase<OsmNode> {

    /**
     * @return the POIs matching the predicate in the zone of the coordinate and its eight neighbours
     */
    @Override
    public OsmNode[] findByCoordinate(double lat, double lon, ClazzFlagPredicate predicate) {
        double zoneDegrees = getZoneSize() / 100.;
        List<OsmNode> pois = new ArrayList<OsmNode>();
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int[] indexes = findIndexesForZone(lat + dy * zoneDegrees, lon + dx * zoneDegrees);
                if (null == indexes) {
                    continue;
                }
                for (int index : indexes) {
                    OsmNode poi = findByIndex(index, new OsmNode());
                    if (predicate.matches(poi)) {
                        pois.add(poi);
                    }
                }
            }
        }
        return pois.toArray(new OsmNode[pois.size()]);
    }

    /**
     * @return the POI of {@link #findByCoordinate} closest to the coordinate, null if none
     */
    public OsmNode findClosestPoiByCoordinate(double lat, double lon, ClazzFlagPredicate predicate) {
        OsmNode closest = null;
        double minDist = Double.MAX_VALUE;
        for (OsmNode poi : findByCoordinate(lat, lon, predicate)) {
            double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
            if (dist < minDist) {
                minDist = dist;
                closest = poi;
            }
        }
        return closest;
    }
}
