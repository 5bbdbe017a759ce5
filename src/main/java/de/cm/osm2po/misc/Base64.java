package de.cm.osm2po.misc;

/**
 * Base64 through the JDK's decoder.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
