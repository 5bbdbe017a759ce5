/*
 * Builds the settings of a run from the command-line arguments and an optional properties file,
 * then serves them to the converter steps. The constructor splits the arguments into key=value
 * pairs and a bare source. It loads the UTF-8 config file when one is named or the default one
 * exists, lets the argument pairs override it, and then copies case-prefixed keys over their plain
 * names. Iteration walks a sorted copy of the property names, so every scan here (case keys,
 * indexed classes, beans) sees keys in lexical order. A separate name-to-bean registry is emptied
 * by close, which disconnects graph extension beans and closes the log writers.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.extensions.GraphExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The settings of a run: the config file (config=, default ./osm2po.config), overridden by the
 * key=value arguments, overridden by NAME.key when case=NAME. The one bare argument is the source.
 */
public class Config implements Iterable<String> {

    /**
     * A relative path, resolved against the current directory. It is read only if it exists,
     * whereas a file given by config= is always opened.
     */
    private static final String DEFAULT_CONFIG = "osm2po.config";
    private static final String XML_PARSER = "de.cm.osm2po.converter.parser.OsmXmlParser";
    private static final String DEFAULT_ROUTER = "de.cm.osm2po.routing.MinimalRouter";

    private final Properties props = new Properties();
    /**
     * Registry filled only by putBean. It is separate from the map that loadBeans returns, which
     * does not add to it.
     */
    private final Map<String, VarBean> beans = new HashMap<>();
    private final Log log = new Log();
    /**
     * Each argument without a '=' after its first character overwrites this, so with two bare
     * arguments the second one is the source.
     */
    private String source;

    public Config(String[] args) {
        this(args, (String[]) null);
    }

    public Config(String[] args, String... moreArgs) {
        Properties argProps = new Properties();
        for (String arg : ArrayUtils.stringArrayConcat(args, moreArgs)) {
            int eq = arg.indexOf('=');
            // An '=' at position 0 does not count: "=x" becomes the source. The first '=' splits,
            // so "a=b=c" gives key "a" and value "b=c".
            if (eq > 0) {
                argProps.setProperty(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
            } else {
                source = arg;
            }
        }

        File configFile = new File(argProps.getProperty("config", DEFAULT_CONFIG));
        // An explicit config= is opened even if the file is missing, so FileInputStream fails and
        // the error is rethrown as a RuntimeException. A missing default file is skipped silently.
        if (argProps.containsKey("config") || configFile.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Applied after the file load so that argument values override the file's.
        props.putAll(argProps);

        String caseName = props.getProperty("case");
        if (caseName != null) {
            String casePrefix = caseName + ".";
            // The iterator walks a fresh TreeSet copy, so setProperty can add keys inside this
            // loop. Example: with case=de and de.tileSize=1x1, tileSize becomes 1x1, overriding
            // both the file and the arguments.
            for (String key : this) {
                if (key.startsWith(casePrefix)) {
                    props.setProperty(key.substring(casePrefix.length()), props.getProperty(key));
                }
            }
        }

        // Set last, so a case-specific log.level is applied too.
        log.setLevel(props.getProperty("log.level", "info"));
    }

    /**
     * Key prefix of postprocessor N, e.g. POSTP(2) gives "postp.2".
     */
    public static String POSTP(int index) {
        return "postp." + index;
    }

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        // initialize=true runs static initializers on load, using the loader that loaded Config.
        return Class.forName(className, true, Config.class.getClassLoader());
    }

    public static void logInfoJarUrls(Log log) {
        log.info("Running " + Config.class.getProtectionDomain().getCodeSource().getLocation());
    }

    @Override
    public Iterator<String> iterator() {
        // A new sorted copy on each call, in lexical order, e.g. "postp.10.class" comes before
        // "postp.2.class".
        return new TreeSet<>(props.stringPropertyNames()).iterator();
    }

    public Log getLog() {
        return log;
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    public Properties getProps() {
        return props;
    }

    public String getCommand() {
        return props.getProperty("cmd");
    }

    public String getPrefix() {
        return props.getProperty("prefix", "osm");
    }

    public File getWorkDir() {
        // workDir defaults to the prefix, so with neither key set it is the relative directory
        // "osm". The directory and its parents are created on every call.
        File workDir = new File(props.getProperty("workDir", getPrefix()));
        workDir.mkdirs();
        return workDir;
    }

    /**
     * @return the bare argument as URL (a path or a URL), null if there is none
     */
    public URL getSourceFile() {
        if (null == source) {
            return null;
        }
        try {
            // A source containing "://" is parsed as a URL as given. Anything else is a file path
            // made absolute against the current directory, e.g. "data/a.osm" becomes a file: URL.
            // Malformed input surfaces as a RuntimeException.
            return source.contains("://") ? new URL(source) : new File(source).getAbsoluteFile().toURI().toURL();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * XML is the only format read here, so every file name gets the XML parser.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends OsmParser> getOsmParserClass(String fileName) {
        try {
            // fileName is not consulted; the class is loaded by name each time.
            return (Class<? extends OsmParser>) loadClass(XML_PARSER);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the classes of postp.N.class sorted by N
     */
    @SuppressWarnings("unchecked")
    public Map<Integer, Class<? extends PostProcessor>> getPostProcessorClassMap() {
        Map<Integer, Class<? extends PostProcessor>> map = new TreeMap<>();
        // getIndexedClasses returns an ascending TreeMap, so this copy keeps the order. The cast
        // is unchecked, so a class that is not a PostProcessor goes through here unnoticed.
        for (Map.Entry<Integer, Class<?>> e : getIndexedClasses("postp.").entrySet()) {
            map.put(e.getKey(), (Class<? extends PostProcessor>) e.getValue());
        }
        return map;
    }

    /**
     * @return the classes of router.N.class, router 0 defaults to MinimalRouter
     */
    public Map<Integer, Class<?>> getRouterClasses() {
        Map<Integer, Class<?>> map = getIndexedClasses("router.");
        // Only index 0 gets a default. Example: with only router.1.class set, the map holds 0
        // (MinimalRouter) and 1.
        if (!map.containsKey(0)) {
            try {
                map.put(0, loadClass(DEFAULT_ROUTER));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return map;
    }

    /**
     * @return the classes of the keys prefix + N + ".class", by N
     */
    public Map<Integer, Class<?>> getIndexedClasses(String prefix) {
        Map<Integer, Class<?>> map = new TreeMap<>();
        for (String key : this) {
            if (key.startsWith(prefix) && key.endsWith(".class")) {
                // Strips the prefix and the 6 characters of ".class", so "router.3.class" gives
                // "3". Middles that are not ints, such as "x" or "1.sub", hit the
                // NumberFormatException branch and are skipped. If "01" and "1" both parse to 1,
                // the later key in sort order wins.
                String index = key.substring(prefix.length(), key.length() - 6);
                try {
                    map.put(Integer.valueOf(index), loadClass(props.getProperty(key)));
                } catch (NumberFormatException e) {
                    continue;
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("Class not found: " + key + "=" + props.getProperty(key));
                }
            }
        }
        return map;
    }

    /**
     * Reads a bean file for each property prefix + NAME = path: the type byte of a Var,
     * then the Var. A GraphExtension is connected to its file before it is read.
     */
    public Map<String, VarBean> loadBeans(String prefix) {
        Map<String, VarBean> loaded = new HashMap<>();
        for (String key : this) {
            // Every key starting with prefix is read as a bean path, and the rest of the key is
            // the name. Example: prefix "bean." and bean.graph=g.2po load the name "graph".
            if (!key.startsWith(prefix)) {
                continue;
            }
            File file = new File(props.getProperty(key));
            log.info("Loading bean '" + key.substring(prefix.length()) + "' from " + file);
            InStream inStream = new InStreamDisk(file);
            try {
                // The first byte selects the Var type through VarTypeDesk; the rest of the file is
                // the Var's data.
                Var<?> var = VarTypeDesk.newInstanceOf(inStream.readByte());
                if (var instanceof GraphExtension) {
                    ((GraphExtension<?>) var).connect(file, 1, log, props);
                }
                // For a GraphExtension this read happens only after connect.
                var.readFromStream(inStream);
                // Returned only, not entered into the beans registry.
                loaded.put(key.substring(prefix.length()), new VarBean(var));
            } finally {
                // Closes the stream even when creating or reading the Var throws.
                inStream.close();
            }
        }
        return loaded;
    }

    /**
     * @return false if a bean of this name exists already
     */
    public boolean putBean(String name, VarBean bean) {
        // The first registration wins: a duplicate name keeps the existing bean and returns false.
        if (beans.containsKey(name)) {
            return false;
        }
        beans.put(name, bean);
        return true;
    }

    public VarBean getBean(String name) {
        return beans.get(name);
    }

    public void deleteBean(String name) {
        VarBean bean = beans.remove(name);
        // Removing an unknown name does nothing. Only GraphExtension values are disconnected.
        if (bean != null && bean.get() instanceof GraphExtension) {
            ((GraphExtension<?>) bean.get()).disconnect();
        }
    }

    public void close() {
        // Iterates a copy because deleteBean removes from beans; the copy is sorted, so beans are
        // released in name order.
        for (String name : new TreeSet<>(beans.keySet())) {
            deleteBean(name);
        }
        log.closeAllWriters();
    }
}
