package de.cm.osm2po;

public class Version {

    private static final String __name__ = "osm2po-core";
    private static final String __version__ = "5.3.4";
    private static final String __licence__ = "free";
    private static final String __created__ = "202101191959";

    private Version() {
    }

    /**
     * @return The version number - e.g. 5.0.0
     */
    public static String getVersion() {
        return __version__;
    }

    /**
     * @return The program name - e.g. osm2po-core
     */
    public static String getName() {
        return __name__;
    }

    /**
     * @return The licence type - e.g. free
     */
    public static String getLicence() {
        return __licence__;
    }

    /**
     * Return timestamp in YYYYMMDDHHMM format
     */
    public static String getCreated() {
        return __created__;
    }
}
