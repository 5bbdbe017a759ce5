/*
 * Static text helpers for log output: number, decimal and date formatting, a timestamp, memory
 * use, Java runtime details and XML attribute escaping.
 */
package de.cm.osm2po.misc;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting and environment helpers.
 */
public final class Utils {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private Utils() {
    }

    public static String DF(long n) {
        // Locale.ROOT fixes the grouping separator to a comma whatever the default locale, e.g.
        // 1234567 gives "1,234,567".
        return String.format(Locale.ROOT, "%,d", n);
    }

    public static String DF(double d) {
        // Three decimals with grouping, e.g. 1234.5 gives "1,234.500".
        return String.format(Locale.ROOT, "%,.3f", d);
    }

    public static String DF(Date date) {
        // A new SimpleDateFormat is made on each call, so concurrent callers share no formatter.
        // It uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * @return the current time as text
     */
    public static String TS() {
        return DF(new Date());
    }

    /**
     * @return used and maximal memory as text
     */
    public static String MB() {
        Runtime rt = Runtime.getRuntime();
        // Shifting right by 20 divides by 1048576, giving whole mebibytes rounded down.
        long used = (rt.totalMemory() - rt.freeMemory()) >> 20;
        return DF(used) + "MB of " + DF(rt.maxMemory() >> 20) + "MB";
    }

    public static String getJavaInfo() {
        return "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ") "
                + System.getProperty("os.name") + " " + System.getProperty("os.arch");
    }

    /**
     * @return the specification version, e.g. 1.8 or 17.0
     */
    public static double getJavaSpecVersion() {
        // Values such as "1.8" or "17" parse. A value that is not a plain number throws
        // NumberFormatException.
        return Double.parseDouble(System.getProperty("java.specification.version"));
    }

    /**
     * Escapes a text for an XML attribute.
     */
    public static String stringToXmlUTF8(String s) {
        // & must be replaced first; otherwise the & of the entities added afterwards would be
        // escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
