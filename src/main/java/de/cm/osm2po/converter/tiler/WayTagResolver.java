package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.Var;

/**
 * Turns the tags of a way into name, clazz, flags, speed and oneway. The Tiler calls
 * onTags(id), then onTag once a tag, then onTagsComplete, then the getters.
 * Implementation: property {@code wayTagResolver.class}, default {@link DefaultWayTagResolver}.
 */
public interface WayTagResolver {

    void open(Config config);

    void onTags(long entityId);

    void onTag(String key, String value);

    /** Hands an object to the resolver, e.g. "custom" with a Var that getCustom returns. */
    void onObj(String key, Object value);

    void onTagsComplete();

    String getName();

    Var<?> getCustom();

    int getFlags();

    byte getClazz();

    /** 0 two-way, 1 oneway, -1 oneway against node order, 2 implicit (roundabout), -2 conditional. */
    int getOneWayType();

    boolean isValid();

    int getSpeedInKmh();

    boolean isRail();

    boolean isPolygon();

    boolean isRoundabout();

    void close();
}
