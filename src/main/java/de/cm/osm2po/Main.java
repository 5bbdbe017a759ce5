/*
 * Command-line entry point that prints a licence header, answers help requests, builds a Config
 * from the arguments and then runs either one job or, when a "jobs" property is set, one job per
 * command handed out by a Commander. Each job reads a command string of letters and runs the
 * matching steps in a fixed order: pre-processors, tiler, compressor, merger or joiner, segmenter,
 * graph builder, post-processors, then optionally a service. Warning counts from each job's log
 * are summed into a static array so the multi-job path can report totals at the end. A failing job
 * logs the error, prints a help hint and exits the JVM with -1.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.Compressor;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.converter.Merger;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.Segmenter;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.converter.parser.OsmParserHandler;
import de.cm.osm2po.converter.parser.OsmXmlParser;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Commander;
import de.cm.osm2po.misc.Debug;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.service.Osm2poService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.Map;

public class Main {

    /**
     * One counter per log level prefix, summed over every job run in this JVM; it is static so
     * jobs started by the Commander add to the same totals.
     */
    private final static long[] logCounters = new long[Log.LEVEL_PREFIX_ARR.length];

    /**
     * Adds the log's counters element by element; relies on getCounters returning at least as many
     * entries as LEVEL_PREFIX_ARR has.
     */
    private static void cumulateLogCounters(Log log) {
        long[] lc = log.getCounters();
        for (int i = 0; i < logCounters.length; i++) {
            logCounters[i] += lc[i];
        }
    }

    public static void main(String[] args) {
        // Passes null as moreArgs so only the real command-line arguments are used.
        main(args, (String[]) null);
    }

    /**
     * moreArgs lets a caller append extra arguments to those given on the command line.
     */
    public static void main(final String[] args, final String... moreArgs) {
        final String[] allArgs = ArrayUtils.stringArrayConcat(args, moreArgs);

        printLicenceHeader(System.err);
        System.err.println();

        for (int i = 0; i < allArgs.length; i++) {
            String arg = allArgs[i].toLowerCase();
            // Arguments of up to six characters containing "-h" (such as "-h" or "--help") or
            // equal to "help" print the help text and stop before any config is built; a longer
            // argument containing "-h", such as a path, is not taken as a help request.
            if (arg.length() <= 6 && (arg.contains("-h") || arg.equals("help"))) {
                printHelp(System.out);
                return;
            }
        }

        Config config = new Config(allArgs);

        Config.logInfoJarUrls(config.getLog());

        // Without a "jobs" property a single run uses this config directly.
        String strJobs = config.getProperty("jobs");
        if (null == strJobs) {
            run(config);
            return;
        }

        // More than one job!
        Commander commander = new Commander(strJobs, new Commander.Executer() {
            @Override
            public void run(String command) {
                // Each job gets a fresh Config built from the same arguments plus "case=" and the
                // job's command, so every job starts from its own settings.
                Main.run(new Config(allArgs, "case=" + command));
            }
        });

        Log log = config.getLog();
        log.info("Executing " + commander + " at " + new Date());
        commander.run();
        // Reports the totals that all jobs added through cumulateLogCounters.
        log.logWarnCounters(logCounters);
        config.close();
    }

    private static void run(Config config) {
        Log log = null;

        try {
            log = config.getLog();

            String cmd = config.getCommand();
            if (null == cmd) {
                // Default when no command is configured: tiler, joiner, segmenter, graph builder,
                // post-processors and service.
                cmd = "tjsgpr";
            }

            // cmd 'c' is a compatibility mode, replaced by 'tjsp'
            if (cmd.indexOf("c") != -1) {
                // Example: "cg" becomes "g" and then "gtjsp"; since each step below is chosen by a
                // contains check, the order of letters in cmd never changes the order in which
                // steps run.
                cmd = cmd.replace("c", "");
                cmd = cmd + "tjsp";
            }

            // Debug dump
            if ("d".equals(cmd)) {
                Debug.dump2poFile(config);
                return;
            }

            System.gc();
            log.info("Running osm2po " + Version.getVersion() + " with cmd=" + cmd + " - " + Utils.MB());
            log.info(Utils.getJavaInfo());

            double javaSpecVersion = Utils.getJavaSpecVersion();
            if (javaSpecVersion < 1.7) {
                log.warn("JAVA " + javaSpecVersion + " detected but some features require 1.7 or higher");
            }

            String caseInfo = config.getProperty("caseInfo");
            if (caseInfo != null) {
                log.note(caseInfo);
            }

            log.debug("Final Properties are:\n" + config.getProps());

            // Only a warning; the 'p' passes then simply find nothing to run.
            if (cmd.indexOf("p") != -1 && config.getPostProcessorClassMap().isEmpty()) {
                log.warn("cmd 'p' set but no postprocessors injected");
            }

            // Merger and Joiner exclude each other, and the check fails before any step has run.
            if (cmd.indexOf("m") != -1 && cmd.indexOf("j") != -1) {
                throw new RuntimeException("cmd=m (Merger) cannot be combined with cmd=j (Joiner)");
            }

            // The same letter 'p' triggers two passes: entries with negative keys run here before
            // tiling, all others after the graph builder.
            if (cmd.indexOf("p") != -1) {
                runPostProcessors(config, true /*as preProcessors*/);
            }
            if (cmd.indexOf("t") != -1) {
                runTiler(config);
            }
            if (cmd.indexOf("z") != -1) {
                runProcessor(config, new Compressor());
            }

            if (cmd.indexOf("m") != -1) {
                runProcessor(config, new Merger());
            }
            if (cmd.indexOf("j") != -1) {
                runProcessor(config, new Joiner());
            }
            if (cmd.indexOf("s") != -1) {
                runProcessor(config, new Segmenter());
            }
            if (cmd.indexOf("g") != -1) {
                runProcessor(config, new GraphBuilder());
            }
            if (cmd.indexOf("p") != -1) {
                runPostProcessors(config, false /*as regular PostProcessors*/);
            }

            log.logWarnCounters();
            cumulateLogCounters(log);

            // Starting the service leaves the config open because the service is handed it;
            // otherwise the config is closed here.
            if (cmd.indexOf("r") != -1) {
                // Start the service
                log.info("Starting " + Osm2poService.class.getSimpleName() + " at " + new Date().toString());
                Osm2poService osm2poService = new Osm2poService();
                osm2poService.startService(config);
            }
            // Else close streams after logWarnCounters()
            else {
                config.close();
            }
        } catch (Throwable t) {

            // The log exists from the first statement onward, so the fallback below only covers a
            // failure inside config.getLog().
            if (log != null) {
                log.fatal(t);
                cumulateLogCounters(log);
                log.logWarnCounters(logCounters);
                log.closeAllWriters();
            } else {
                // Only if log instantiation fails
                t.printStackTrace();
            }

            String myName = Version.getName() + "-" + Version.getVersion() + "-signed.jar";

            System.err.println("-----------------------------------------------------\n"
                    + "For more help enter\njava -jar " + myName + " -h");
            // Exits the whole JVM, so a failing job also ends any remaining jobs of a multi-job
            // run.
            System.exit(-1);
        }
    }

    /**
     * The parser class comes from "parser.class" if set, otherwise from the source name; with no
     * source file at all the default XML parser reads STDIN.
     */
    private static void runTiler(Config config) throws Throwable {
        Log log = config.getLog();
        log.info("Starting Tiler at " + new Date().toString());

        Class<? extends OsmParser> parserClass = null;

        InputStream osmIn = null;

        String parserClassName = config.getProperty("parser.class");
        if (parserClassName != null) {
            parserClass = (Class<? extends OsmParser>) Config.loadClass(parserClassName);
        }

        URL sourceFile = config.getSourceFile();
        if (null == sourceFile) {
            if (null == parserClass) {
                parserClass = OsmXmlParser.class; // default
                log.info("Reading XML from STDIN");
                osmIn = System.in;
            }
        } else {
            log.info("Reading from " + sourceFile);

            if (null == parserClass) {
                // First lookup by the URL's file part; the local file name below is only tried if
                // this returns null.
                parserClass = config.getOsmParserClass(sourceFile.getFile());
            }

            if ("file".equals(sourceFile.getProtocol())) {
                File localFile = new File(sourceFile.getPath());
                osmIn = new BufferedInputStream(new FileInputStream(localFile), 65536);

                if (null == parserClass) {
                    // Lookup parser by file name
                    parserClass = config.getOsmParserClass(localFile.getName());
                }
            } else {
                // Non-file URLs such as http are read through the URL's own stream.
                osmIn = sourceFile.openStream();
            }
        }

        log.info("Using parser " + parserClass.getName());
        // Parser and handler classes need a public no-argument constructor.
        OsmParser parser = parserClass.getDeclaredConstructor().newInstance();

        // Tiler is the default handler; a configured class can replace it.
        String handlerClass = config.getProperty("parser.handler.class", Tiler.class.getName());
        log.debug("With handler " + handlerClass);

        OsmParserHandler handler = (OsmParserHandler) Config.loadClass(handlerClass).getDeclaredConstructor().newInstance();
        // The handler is opened before the parser receives it and closed after the parser, the
        // reverse order of opening.
        handler.open(config);

        parser.open(osmIn, handler, config);
        parser.parse();

        parser.close();
        handler.close();
        log.info("Tiler finished at " + new Date().toString());
    }

    private static void runProcessor(Config config, Processor processor) throws Throwable {
        Log log = config.getLog();
        String processorName = processor.getClass().getSimpleName();
        log.info("Starting " + processorName + " at " + new Date().toString());
        // Every processor goes through the same lifecycle: init with the config, run, then close.
        processor.init(config);
        processor.run();
        processor.close();
        log.info(processorName + " finished at " + new Date().toString());
    }

    private static void runPostProcessors(Config config, final boolean asPreProcessor) {
        Log log = config.getLog();

        for (Map.Entry<Integer, Class<? extends PostProcessor>> postpEntry : config.getPostProcessorClassMap().entrySet()) {
            // The XOR picks entries per pass: with asPreProcessor true, key -1 gives true ^ true =
            // false and runs, key 2 gives true ^ false = true and is skipped; in the regular pass
            // it is the other way round.
            if (asPreProcessor ^ postpEntry.getKey() < 0) {
                continue;
            }

            log.info("Starting PostProccessor[" + postpEntry.getKey() + "] at " + new Date()
                    + "\n" + postpEntry.getValue().getName());

            Class<? extends PostProcessor> ppClass = postpEntry.getValue();
            try {
                PostProcessor pp = ppClass.getDeclaredConstructor().newInstance();
                // The key is passed so the processor can tell which configured entry it is.
                pp.run(config, postpEntry.getKey());

                log.info("PostProcessor finished at " + new Date().toString());
            } catch (Throwable t) {
                if (t instanceof InstantiationException) {
                    log.error("Could not instantiate " + ppClass.getName());
                } else {
                    log.error(t);
                }

                String key = Config.POSTP(postpEntry.getKey()) + ".failOnError";
                // Boolean.valueOf is true only for "true" in any case, so the default stops the
                // run on error while any other value, such as "false" or "yes", logs and continues
                // with the next entry.
                boolean failOnError = Boolean.valueOf(config.getProperty(key, "true"));
                if (failOnError) {
                    throw new RuntimeException(t);
                }
                log.info("Tip! Set '" + key + "=true' to exit on this error");
            }
        }
    }

    private static void printHelp(PrintStream ps) {
        try {
            // The resource is looked up relative to the package of Main.
            InputStream is = Main.class.getResourceAsStream("osm2po-help.txt");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line;
            ps.println();
            while ((line = br.readLine()) != null) {
                ps.println(line);
            }
            br.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void printLicenceHeader(PrintStream ps) {
        try {
            String prgVersion = Version.getVersion();
            String prgCreated = Version.getCreated();
            // The first four characters of the created timestamp, which is in YYYYMMDDHHMM format,
            // give the year.
            String prgYear = prgCreated.substring(0, 4);

            InputStream is = Main.class.getResourceAsStream("header.txt");
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

            for (int b = is.read(); b != -1; b = is.read()) {
                baos.write(b);
            }
            is.close();

            // The header text is used as a format string, with the version and the year as its two
            // arguments.
            String header = String.format(new String(baos.toByteArray()), prgVersion, prgYear);
            ps.write(header.getBytes());
            ps.write("\n".getBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
