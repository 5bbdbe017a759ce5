package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.Segmenter;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.converter.parser.OsmXmlParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Converts a small network (cmd=tjsg as Main runs it) for the graph and router tests.
 * <pre>
 *       .---------- D ---------.       Fast: A-D-C primary 70 km/h, D no junction
 *   A(1) ------- B(2) ------- C(3)     Direct: A-B-C residential 40 km/h
 *                 |                    Side: B-&gt;E residential oneway
 *                E(4)        F(5) - G(6) isolated, C-H-I-C an area (skipped)
 * </pre>
 */
public class GraphFixture {

    /**
     * The diagram's numbers are the vertex ids the tests use, not these node ids. E is node 5, F
     * and G are nodes 6 and 7, and D is node 4. Nodes 8 and 9 are used only by the area way.
     */
    private static final String OSM = "<osm version='0.6'>"
            + "<node id='1' lat='50.0' lon='8.0'/><node id='2' lat='50.0' lon='8.01'/>"
            + "<node id='3' lat='50.0' lon='8.02'/><node id='4' lat='50.005' lon='8.01'/>"
            + "<node id='5' lat='49.995' lon='8.01'/><node id='6' lat='50.02' lon='8.05'/>"
            + "<node id='7' lat='50.02' lon='8.06'/><node id='8' lat='50.001' lon='8.03'/>"
            + "<node id='9' lat='49.999' lon='8.03'/>"
            + "<way id='101'><nd ref='1'/><nd ref='2'/><nd ref='3'/>"
            + "<tag k='highway' v='residential'/><tag k='name' v='Direct'/></way>"
            + "<way id='102'><nd ref='1'/><nd ref='4'/><nd ref='3'/><tag k='highway' v='primary'/></way>"
            + "<way id='103'><nd ref='2'/><nd ref='5'/><tag k='highway' v='residential'/><tag k='oneway' v='yes'/></way>"
            + "<way id='104'><nd ref='6'/><nd ref='7'/><tag k='highway' v='residential'/></way>"
            + "<way id='105'><nd ref='3'/><nd ref='8'/><nd ref='9'/><nd ref='3'/>"
            + "<tag k='highway' v='residential'/><tag k='area' v='yes'/></way>"
            + "</osm>";

    /**
     * The tests' settings: the shipped osm2po.config, prefix test, warnings only, then args.
     */
    public static Config config(File workDir, String... args) {
        // The relative path is resolved against the working directory, so the tests must run where
        // osm2po.config lies.
        String[] all = {"workDir=" + workDir, "prefix=test", "log.level=warn",
            "config=" + new File("osm2po.config").getAbsolutePath()};
        return new Config(all, args);
    }

    /**
     * Runs the Tiler on the OSM XML as Main does it (cmd=t).
     */
    public static Config tile(File workDir, String osm, String... args) {
        Config config = config(workDir, args);
        Tiler tiler = new Tiler();
        tiler.open(config);
        OsmXmlParser parser = new OsmXmlParser();
        // The XML is parsed from memory as UTF-8 instead of from a file.
        parser.open(new ByteArrayInputStream(osm.getBytes(StandardCharsets.UTF_8)), tiler, config);
        parser.parse();
        parser.close();
        tiler.close();
        return config;
    }

    public static void process(Processor processor, Config config) {
        processor.init(config);
        processor.run();
        processor.close();
    }

    /**
     * Converts the OSM XML as Main does it with cmd=tjsg.
     */
    public static Config convert(File workDir, String osm) {
        Config config = tile(workDir, osm);
        // These processors run in the order of the letters j, s, g in cmd=tjsg, each after the
        // tiling.
        for (Processor processor : new Processor[] {new Joiner(), new Segmenter(), new GraphBuilder()}) {
            process(processor, config);
        }
        return config;
    }

    public static Config convert(File workDir) {
        return convert(workDir, OSM);
    }

    public static Graph load(File workDir) {
        // The file name is built from prefix=test, which config sets.
        return new Graph(new File(convert(workDir).getWorkDir(), "test_2po.gph"));
    }

    /**
     * @return the index of the edge from sourceId to targetId, -1 if there is none
     */
    public static int edge(Graph graph, int sourceId, int targetId) {
        // Index 0 and the last index are never searched. The first matching edge is returned, and
        // -1 means none.
        for (int e = 1; e < graph.getEdgeIds().length - 1; e++) {
            if (graph.getEdgeSourceIds()[e] == sourceId && graph.getEdgeTargetIds()[e] == targetId) {
                return e;
            }
        }
        return -1;
    }
}
