package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapterBuffered;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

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
        // listFiles has no fixed order; sorting keeps both passes, and so the segment ids,
        // repeatable.
        wayFiles = workDir.listFiles((dir, name) -> name.startsWith("jw_") && name.endsWith(".2po"));
        Arrays.sort(wayFiles);
    }

    @Override
    public void run() {
        collectJunctions();

        OutStream outStream = new OutStreamDisk(new File(workDir, SEGMENTS_FILENAME));
        // A leading type byte, checked by GraphBuilder before it reads.
        outStream.writeByte(VarTypeDesk.typeIdOf(SegmentedWay.class));
        // An array because the lambda cannot assign captured locals: [0] segments, [1] ways.
        int[] nSegmentsAndWays = new int[2];
        forEachWay(way -> {
            Node[] nodes = way.getNodes();
            int[] nodeIdxs = new int[nodes.length];
            int[] vertexIds = new int[nodes.length];
            int n = 0;
            for (int i = 0; i < nodes.length; i++) {
                // binarySearch is negative for an absent id, so vertexId > 0 only for junctions;
                // index i gives vertex id i + 1.
                int vertexId = Arrays.binarySearch(junctions, nodes[i].getId()) + 1;
                if (vertexId > 0) {
                    nodeIdxs[n] = i;
                    vertexIds[n++] = vertexId;
                }
            }
            // The way's segments get ids from the running count + 1; n junctions make n - 1
            // segments.
            new SegmentedWay(way, nSegmentsAndWays[0] + 1, Arrays.copyOf(nodeIdxs, n), Arrays.copyOf(vertexIds, n))
                    .writeToStream(outStream);
            nSegmentsAndWays[0] += n - 1;
            nSegmentsAndWays[1]++;
        });
        outStream.close();
        log.info(Utils.DF(nSegmentsAndWays[1]) + " ways split into " + Utils.DF(nSegmentsAndWays[0])
                + " segments between " + Utils.DF(junctions.length) + " vertices - " + Utils.MB());
    }

    @Override
    public void close() {
        junctions = null;
    }

    /** Hands each way of the jw_ files but the polygons to the consumer. */
    private void forEachWay(Consumer<Way> consumer) {
        for (File file : wayFiles) {
            log.info("Reading " + file.getName() + " - " + Utils.MB());
            InStream inStream = new InStreamAdapterBuffered(file);
            if (VarTypeDesk.typeIdOf(Way.class) != inStream.readByte()) {
                inStream.close();
                throw new RuntimeException("Unexpected VarType in " + file.getAbsolutePath());
            }
            Way way = new Way();
            while (!inStream.isEof()) {
                way.readFromStream(inStream);
                if (!way.isPolygon()) {
                    consumer.accept(way);
                }
            }
            inStream.close();
        }
    }

    /**
     * Counts the uses of each node (a way's ends count twice) and keeps the ones used twice or more.
     */
    private void collectJunctions() {
        LongArray uses = new LongArray();
        forEachWay(way -> {
            Node[] nodes = way.getNodes();
            for (Node node : nodes) {
                uses.push(node.getId());
            }
            // Pushing each end once more makes it occur at least twice, so every way end becomes a
            // junction.
            uses.push(nodes[0].getId());
            uses.push(nodes[nodes.length - 1].getId());
        });

        long[] ids = new long[uses.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = uses.get(i);
        }
        uses.clear();
        Arrays.sort(ids);
        int n = 0;
        for (int i = 1; i < ids.length; i++) {
            // Keeps one copy of each repeated id; n never passes i, so writing in place overwrites
            // no unread id.
            if (ids[i] == ids[i - 1] && (0 == n || ids[n - 1] != ids[i])) {
                ids[n++] = ids[i];
            }
        }
        junctions = Arrays.copyOf(ids, n);
    }
}
