package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapterBuffered;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;

/**
 * Splits the joined ways (jw_*.2po) at their junctions into {@link SegmentedWay}s and writes
 * them to sw_segments.2po. A junction is a node used twice or more over all ways, or a way's
 * end; junctions get vertex ids 1..n in the order of their node ids, segments ids 1..m.
 * Polygon ways are skipped.
 */
public class Segmenter implements Processor {

    public static final String SEGMENTS_FILENAME = "sw_segments.2po";

    private Log log;
    private File workDir;
    private File[] wayFiles;
    private long[] junctions; // sorted node ids, vertex id = index + 1

    @Override
    public void init(Config config) {
        log = config.getLog();
        workDir = config.getWorkDir();
        wayFiles = workDir.listFiles((dir, name) -> name.startsWith("jw_") && name.endsWith(".2po"));
        Arrays.sort(wayFiles);
    }

    @Override
    public void run() {
        collectJunctions();

        OutStream outStream = new OutStreamDisk(new File(workDir, SEGMENTS_FILENAME));
        outStream.writeByte(VarTypeDesk.typeIdOf(SegmentedWay.class));
        int nSegments = 0;
        long nWays = 0;
        for (File file : wayFiles) {
            InStream inStream = openWays(file);
            Way way = new Way();
            while (!inStream.isEof()) {
                way.readFromStream(inStream);
                if (way.isPolygon()) {
                    continue;
                }
                Node[] nodes = way.getNodes();
                int[] nodeIdxs = new int[nodes.length];
                int[] vertexIds = new int[nodes.length];
                int n = 0;
                for (int i = 0; i < nodes.length; i++) {
                    int vertexId = Arrays.binarySearch(junctions, nodes[i].getId()) + 1;
                    if (vertexId > 0) {
                        nodeIdxs[n] = i;
                        vertexIds[n++] = vertexId;
                    }
                }
                new SegmentedWay(way, nSegments + 1, Arrays.copyOf(nodeIdxs, n), Arrays.copyOf(vertexIds, n))
                        .writeToStream(outStream);
                nSegments += n - 1;
                nWays++;
            }
            inStream.close();
        }
        outStream.close();
        log.info(Utils.DF(nWays) + " ways split into " + Utils.DF(nSegments) + " segments between "
                + Utils.DF(junctions.length) + " vertices - " + Utils.MB());
    }

    @Override
    public void close() {
        junctions = null;
    }

    private InStream openWays(File file) {
        InStream inStream = new InStreamAdapterBuffered(file);
        if (VarTypeDesk.typeIdOf(Way.class) != inStream.readByte()) {
            throw new RuntimeException("Unexpected VarType in " + file.getAbsolutePath());
        }
        return inStream;
    }

    /**
     * Counts the uses of each node (a way's ends count twice) and keeps the ones used twice or more.
     */
    private void collectJunctions() {
        long[] uses = new long[1024];
        int nUses = 0;
        for (File file : wayFiles) {
            log.info("Counting node uses in " + file.getName() + " - " + Utils.MB());
            InStream inStream = openWays(file);
            Way way = new Way();
            while (!inStream.isEof()) {
                way.readFromStream(inStream);
                if (way.isPolygon()) {
                    continue;
                }
                Node[] nodes = way.getNodes();
                if (nUses + nodes.length + 2 > uses.length) {
                    uses = Arrays.copyOf(uses, 2 * (nUses + nodes.length + 2));
                }
                for (Node node : nodes) {
                    uses[nUses++] = node.getId();
                }
                uses[nUses++] = nodes[0].getId();
                uses[nUses++] = nodes[nodes.length - 1].getId();
            }
            inStream.close();
        }

        Arrays.sort(uses, 0, nUses);
        int n = 0;
        for (int i = 1; i < nUses; i++) {
            if (uses[i] == uses[i - 1] && (0 == n || uses[n - 1] != uses[i])) {
                uses[n++] = uses[i];
            }
        }
        junctions = Arrays.copyOf(uses, n);
    }
}
