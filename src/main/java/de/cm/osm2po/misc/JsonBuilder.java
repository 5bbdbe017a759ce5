/*
 * Serializes a Java value into JSON text by recursive dispatch on its runtime type in appendValue,
 * which writes into one StringBuilder. build is the entry point and may wrap the result under a
 * single key. Strings, dates and calendars go through the toJsonQuoted overloads. Application
 * objects are written from their declared fields and annotated methods, and the Reflectable
 * annotation controls inclusion, naming, null handling and raw output. The static date formatter
 * is shared by all callers and used only inside a synchronized block.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.annotations.Reflectable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Simple JSON-builder
 */
public final class JsonBuilder {

    private JsonBuilder() {}

    /**
     * No time zone is set, so the formatter uses the JVM default; toJsonQuoted(Calendar) makes up
     * for this by shifting the instant. SimpleDateFormat is not thread-safe, so this shared
     * instance is only used while synchronized on it.
     */
    private static DateFormat UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    
    public static String build(Object obj) {
        return build(obj, null);
    }

    /**
     * With a name the value is wrapped in a one-key object, e.g. build(5, "n") gives {"n":5}; with
     * a null name the bare value is returned, e.g. 5.
     */
    public static String build(Object obj, String name) {
        StringBuilder sb = new StringBuilder();
        if (null == name){
            appendValue(obj, sb);
        } else {
            sb.append('{').append(toJsonQuoted(name)).append(':');
            appendValue(obj, sb);
            sb.append('}');
        }
        return sb.toString();
    }


    // ---------------------------------------------------------
    // INTERNALS
    // ---------------------------------------------------------

    private static void appendValue(Object obj, StringBuilder sb) {
        // Branch order matters. Arrays, String, Number, Boolean, Date, Calendar, Enum, Collection
        // and Map are all tested before the catch-all for java.* classes, so JDK lists and maps
        // are written as structures rather than as quoted toString text.
        if (null == obj) {
            sb.append("null");
            return;
        }

        Class<? extends Object> clazz = obj.getClass();

        if (clazz.isArray()) {
            Class<?> elmClazz = clazz.getComponentType();
            // Primitive arrays use Arrays.toString, which gives "[1, 2, 3]"; the spaces are still
            // valid JSON. A char[] is the exception and becomes one quoted string, e.g. {'a','b'}
            // gives "ab".
            if (elmClazz.isPrimitive()) {
                if (long.class == elmClazz) sb.append(Arrays.toString((long[]) obj));
                else if (int.class == elmClazz) sb.append(Arrays.toString((int[]) obj));
                else if (short.class == elmClazz) sb.append(Arrays.toString((short[]) obj));
                else if (byte.class == elmClazz) sb.append(Arrays.toString((byte[]) obj));
                else if (double.class == elmClazz) sb.append(Arrays.toString((double[]) obj));
                else if (float.class == elmClazz) sb.append(Arrays.toString((float[]) obj));
                else if (boolean.class == elmClazz) sb.append(Arrays.toString((boolean[]) obj));
                else if (char.class == elmClazz) sb.append(toJsonQuoted(new String((char[]) obj)));
            } else {
                sb.append('[');
                boolean notfirst = false;
                for (Object o : (Object[]) obj) {
                    // A comma is written before every element except the first, so an empty array
                    // gives [].
                    if (notfirst) sb.append(','); else notfirst = true;
                    appendValue(o, sb);
                }
                sb.append(']');
            }
        } else if (obj instanceof String) {
            sb.append(toJsonQuoted(obj.toString()));
        } else if (obj instanceof Number) {
            sb.append(obj.toString());
        } else if (obj instanceof Boolean) {
            sb.append(obj.toString());
        } else if (obj instanceof Date) {
            // A Date is converted to a Calendar so that both share the UTC formatting of
            // toJsonQuoted(Calendar).
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) obj);
            sb.append(toJsonQuoted(cal));
        } else if (obj instanceof Calendar) {
            sb.append(toJsonQuoted((Calendar) obj));
        } else if (obj instanceof Enum) {
            // Enums are written as their quoted toString, which is the constant name unless the
            // enum overrides toString.
            sb.append(toJsonQuoted(obj.toString()));
        } else if (obj instanceof Collection) {
            sb.append('[');
            boolean notfirst = false;
            for (Object o : (Collection<?>) obj) {
                if (notfirst) sb.append(','); else notfirst = true;
                appendValue(o, sb);
            }
            sb.append(']');
        } else if (obj instanceof Map) {
            // For Properties, only entries with String values are written; other entries are left
            // out entirely, not written as null. Keys of any map are turned into quoted strings
            // through toString, so the key 7 becomes "7".
            boolean isPropMap = obj instanceof Properties;
            Map<?,?> map = (Map)obj;
            sb.append('{');
            boolean notfirst = false;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object value = entry.getValue();
                if (isPropMap && !(value instanceof String)) continue;
                if (notfirst) sb.append(','); else notfirst = true;
                appendValue(entry.getKey().toString(), sb);
                sb.append(':');
                appendValue(entry.getValue(), sb);
            }
            sb.append('}');
        } else if (clazz.getName().startsWith("java.")) {
            sb.append(toJsonQuoted(obj.toString()));
        } else {
            boolean notfirst = false;
            sb.append('{');
            // Only fields declared on the class itself are visited, not inherited ones. Without
            // the annotation, a field is written if it is public and non-static. With the
            // annotation, value() alone decides inclusion, even for private or static fields. A
            // non-empty name() renames the field, nullable() false drops null values, and raw()
            // writes toString unquoted.
            for (Field field : clazz.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                boolean ignore = 0 == (modifiers & Modifier.PUBLIC);
                String name = field.getName();
                boolean raw = false;
                boolean nullable = true;

                Reflectable reflector = field.getAnnotation(Reflectable.class);
                if (reflector != null) {
                    raw = reflector.raw();
                    nullable = reflector.nullable();
                    ignore = !reflector.value();
                    if (reflector.name().length() > 0) name = reflector.name();
                } else {
                    // technical, static fields are not included by default.
                    if (0 != (modifiers & Modifier.STATIC)) continue;
                }

                if (!ignore) {
                    Object objVal = null;
                    // Access is forced so that annotated private fields can be read. A failing
                    // read is ignored and leaves null, which then falls under the nullable rule.
                    field.setAccessible(true);
                    try {
                        objVal = field.get(obj);
                    } catch (Exception e) {
                    }
                    // The comma flag is set only when an entry is actually written, so skipped
                    // fields never leave stray commas.
                    if (null != objVal || nullable) {
                        if (notfirst) sb.append(','); else notfirst = true;
                        appendValue(name, sb);
                        sb.append(':');
                        // Raw output embeds toString verbatim. For example, a field holding the
                        // text {"a":1} becomes a nested object rather than an escaped string, so
                        // that text must already be valid JSON.
                        if (raw) {
                            if (null == objVal) {
                                sb.append("null");
                            } else {
                                sb.append(objVal.toString());
                            }
                        } else {
                            appendValue(objVal, sb);
                        }
                    }
                }
            }
            // A method is used only when it is annotated with value() true and takes no
            // parameters. Its result is written under the method name, e.g. "getSize", unless
            // name() is set. Method entries follow all field entries, and getDeclaredMethods
            // returns them in no particular order.
            for (Method method : clazz.getDeclaredMethods()) {
                Reflectable reflector = method.getAnnotation(Reflectable.class);
                if (reflector != null) {
                    if (reflector.value()) {
                        if (0 == method.getParameterTypes().length) {
                            Object objVal = null;
                            method.setAccessible(true);
                            try {
                                objVal = method.invoke(obj);
                            } catch (Exception e) {
                            }
                            if (null != objVal || reflector.nullable()) {
                                String name = method.getName();
                                if (reflector.name().length() > 0) name = reflector.name();

                                if (notfirst) sb.append(','); else notfirst = true;
                                appendValue(name, sb);
                                sb.append(':');

                                if (reflector.raw()) {
                                    if (null == objVal) {
                                        sb.append("null");
                                    } else {
                                        sb.append(objVal.toString());
                                    }
                                } else {
                                    appendValue(objVal, sb);
                                }
                            }
                        }
                    }
                }
            }
            sb.append('}');
        }
    }

    /**
     * The formatter prints in the default zone, so subtracting that zone's offset at this instant
     * makes the printed fields show UTC. For example, 12:00 local time in a zone at +01:00 is
     * printed as 11:00:00 with the Z suffix.
     */
    public static String toJsonQuoted(Calendar cal) {
        long time = cal.getTimeInMillis();
        TimeZone tz = TimeZone.getDefault();
        long timeOffset = tz.getOffset(time);
        synchronized (UTC) {
            return '"' + UTC.format(new Date(time - timeOffset)) + '"';
        }
    }


    public static String toJsonQuoted(String s) {
        if (null == s) return "null";
        int i;
        int len = s.length();
        char[] newc = new char[len * 6 + 2];
        int n = 0;
        newc[n++] = '\"';
        for (i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': {
                    newc[n++] = '\\';
                    newc[n++] = '\\';
                    break;
                }
                case '"': {
                    newc[n++] = '\\';
                    newc[n++] = '"';
                    break;
                }
                case '\b': {
                    newc[n++] = '\\';
                    newc[n++] = 'b';
                    break;
                }
                case '\f': {
                    newc[n++] = '\\';
                    newc[n++] = 'f';
                    break;
                }
                case '\n': {
                    newc[n++] = '\\';
                    newc[n++] = 'n';
                    break;
                }
                case '\r': {
                    newc[n++] = '\\';
                    newc[n++] = 'r';
                    break;
                }
                case '\t': {
                    newc[n++] = '\\';
                    newc[n++] = 't';
                    break;
                }
                default: {
                    if (c >= 0x20 && c <= 0x7f) {
                        newc[n++] = c;
                    } else {
                        newc[n++] = '\\';
                        newc[n++] = 'u';
                        String hex = Integer.toHexString(c);
                        int xlen = hex.length();
                        for (int x = xlen; x < 4; x++) {
                            newc[n++] = '0';
                        }
                        for (int x = 0; x < xlen; x++) {
                            newc[n++] = hex.charAt(x);
                        }
                    }
                }
            }
        }
        newc[n++] = '"';
        return new String(newc, 0, n);
    }

}
