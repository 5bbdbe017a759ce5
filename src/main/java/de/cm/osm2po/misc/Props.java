/*
 * A Properties that records the time of its last load. When built with resolve, getProperty
 * expands ${key} references in the values it returns. getRawProperty skips expansion, and
 * iteration yields all string keys, defaults included, in sorted order.
 */
package de.cm.osm2po.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties iterable over their keys, remembering when they were loaded last.
 * With resolve, getProperty replaces ${key} by the value of key.
 */
public class Props extends Properties implements Iterable<String> {

    private static final long serialVersionUID = 1L;
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

    private final boolean resolve;
    private long lastModified;

    public Props(boolean resolve) {
        this.resolve = resolve;
    }

    @Override
    public synchronized void load(InputStream inStream) throws IOException {
        super.load(inStream);
        // This is the wall-clock time of the load, not the modification time of the source. It
        // stays 0 until load is called.
        lastModified = System.currentTimeMillis();
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getRawProperty(String key) {
        return super.getProperty(key);
    }

    @Override
    public String getProperty(String key) {
        String value = super.getProperty(key);
        if (!resolve || null == value) {
            return value;
        }
        // Expansion goes one level deep: a referenced value is inserted raw, and an unknown key
        // keeps its ${key} text, e.g. a=x and b=${a}/${c} give "x/${c}" for b.
        Matcher m = VAR.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String var = super.getProperty(m.group(1));
            // quoteReplacement keeps $ and \ in the inserted value from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(null == var ? m.group() : var));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public Iterator<String> iterator() {
        // Iterates over a sorted snapshot, so changes made after the call do not affect the
        // iteration.
        return new TreeSet<>(stringPropertyNames()).iterator();
    }
}
