/*
 * Reads JSON text into plain Java objects: HashMap for objects, ArrayList for arrays, String or
 * Date for strings, and Long, Double, Boolean or null for bare tokens. All methods share one char
 * array and a one-element int array used as a cursor, so each nested call advances the position
 * its caller sees. parse looks at the next significant char and dispatches to parseObject,
 * parseArray, parseString or parseValue. Placement of commas and colons is not checked.
 */
package de.cm.osm2po.misc;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Bar-Bones JSON-parser
 */
public final class JsonParser {


    private JsonParser() {}

    private static DateFormat UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        // Setting the zone to UTC makes a string like "2012-12-21T16:00:01Z" map to that UTC
        // instant. The instance is shared, so it is used only inside synchronized blocks.
        UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    
    public static Object parse(String json) {
        // Parsing starts at index 0 and stops after the first complete value; any text after that
        // value is ignored.
        return parse(json.toCharArray(), new int[]{0});
    }


    // ---------------------------------------------------------
    // INTERNALS
    // ---------------------------------------------------------

    private static Object parse(final char[] carr, final int[] x) {
        // Whitespace before a value is skipped, and end of input yields null. Any other char is
        // stepped back so that parseValue reads the token from its first char.
        while (x[0] < carr.length) {
            char c = carr[x[0]++];
            switch (c) {
                case '{':
                    return parseObject(carr, x);
                case '[':
                    return parseArray(carr, x);
                case '"':
                    String s = parseString(carr, x);
                    // Any 20-char string with 'T' at index 10 is tried as a UTC timestamp and
                    // returned as a Date; if it does not parse, it stays a String.
                    if (s.length() == 20 && s.charAt(10) == 'T') {
                        // probably a date-string ISO 8601: "2012-12-21T16:00:01Z"
                        try {
                            synchronized (UTC) {
                                return UTC.parse(s);
                            }
                        } catch (ParseException e) {
                        }
                    }
                    return s;
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                    continue;
            }
            x[0]--;
            return parseValue(carr, x);
        }
        return null;
    }

    private static String parseString(final char[] carr, final int[] x) {
        StringBuilder sb = new StringBuilder();
        while (x[0] < carr.length) {
            char c = carr[x[0]++];
            if (c == '"') break;
            if (c == '\\') {
                c = carr[x[0]++];
                switch (c) {
                    case 'u':
                        char[] hex = new char[4];
                        for (int i = 0; i < 4; i++) {
                            hex[i] = carr[x[0]++];
                        }
                        c = (char) Integer.parseInt(new String(hex), 16);
                        break;
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Keys come from quoted strings, and each ':' parses the value for the last key read. Commas
     * and whitespace fall through the switch unused. A repeated key keeps the later value, and
     * input with no closing brace gives null.
     */
    private static HashMap<String, Object> parseObject(final char[] carr, final int[] x) {
        HashMap<String, Object> map = new HashMap<>();
        String key = null;
        while (x[0] < carr.length) {
            char c = carr[x[0]++];
            switch (c) {
                case '"':
                    key = parseString(carr, x);
                    break;
                case ':':
                    map.put(key, parse(carr, x));
                    key = null;
                    break;
                case '}':
                    return map;
            }
        }
        return null;
    }

    /**
     * Separators and whitespace are skipped. Any other char is stepped back and parsed as one
     * element, so "[]" gives an empty list and "[1,2]" gives two Longs.
     */
    private static ArrayList<Object> parseArray(final char[] carr, final int[] x) {
        ArrayList<Object> arr = new ArrayList<>();
        while (x[0] < carr.length) {
            char c = carr[x[0]++];
            switch (c) {
                case ',':
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                    continue;
                case ']':
                    return arr;
            }
            x[0]--;
            arr.add(parse(carr, x));
        }
        return null;
    }


    private static Object parseValue(char carr[], int x[]) {
        StringBuilder sb = new StringBuilder();
        boolean hasDot = false;
        while (x[0] <= carr.length) {
            // At end of input a 0 sentinel ends the token, so a top-level "42" still parses.
            char c = carr.length == x[0] ? 0 : carr[x[0]++];
            switch (c) {
                case '}':
                case ']':
                case ',':
                case 0:
                    // The terminating char is stepped back so that the enclosing object or array
                    // sees its own '}', ']' or ','.
                    x[0]--;
                    String token = sb.toString();
                    if ("null".equals(token)) return null;
                    if ("".equals(token)) return null;
                    if ("true".equalsIgnoreCase(token)) return true;
                    if ("false".equalsIgnoreCase(token)) return false;
                    // A token containing '.', 'e' or 'E' becomes a Double, e.g. "1e3" gives
                    // 1000.0; otherwise it becomes a Long, e.g. "42". Other text such as "abc"
                    // makes Long.parseLong throw NumberFormatException.
                    if (hasDot) return Double.parseDouble(token);
                    return Long.parseLong(token);
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                    // Whitespace inside a token is dropped, so "1 2" reads as 12.
                    continue;
                case '.':
                case 'e':
                case 'E':
                    hasDot = true;
            }
            sb.append(c);
        }
        return null;
    }

}
