/*
 * Converts sw_segments.2po into the routing graph file. init loads the interceptor and calls
 * onOpen. run streams each SegmentedWay and copies every segment's id, clazz, kmh, name and node
 * positions to a temp file. Along the way it records each vertex position once and creates a
 * forward and a reverse Edge per segment, passing each Edge to the interceptor. After reading, the
 * edges are sorted by source vertex and the graph file is written in this order: header ints,
 * vertex positions, edge records, then the temp file's bytes. The interceptor sees onWay,
 * onVertex, onEdgeCreate, onEdgePosition and onClose in that order.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.graph.DefaultGraphBuildInterceptor;
import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapterBuffered;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the graph file &lt;prefix&gt;_2po.gph (layout: see routing.Graph) from sw_segments.2po:
 * two edges a segment, created through the GraphBuildInterceptor of graph.build.interceptor.class
 * (default DefaultGraphBuildInterceptor), which sets their flags. Costs: km along the geometry,
 * hours = km / kmh. The edges of a oneway segment have bit 31 set.
 */
public class GraphBuilder implements Processor {

    private Log log;
    private File workDir;
    private File graphFile;
    private GraphBuildInterceptor interceptor;

    @Override
    public void init(Config config) {
        log = config.getLog();
        workDir = config.getWorkDir();
        graphFile = new File(workDir, config.getPrefix() + "_2po.gph");
        String className = config.getProperty("graph.build.interceptor.class", DefaultGraphBuildInterceptor.class.getName());
        try {
            // The named class is loaded by reflection and needs an accessible no-argument
            // constructor; any failure, including a failed cast, surfaces as a RuntimeException.
            interceptor = (GraphBuildInterceptor) Config.loadClass(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        interceptor.onOpen(config);
    }

    @Override
    public void run() {
        // These arrays are indexed directly by vertex id; slot 0 is never written by the loop
        // below, because output starts at id 1.
        double[] lats = new double[1024];
        double[] lons = new double[1024];
        BitSet seen = new BitSet();
        int nVertices = 0;
        int nSegments = 0;
        List<Edge> edges = new ArrayList<>();

        InStream inStream = new InStreamAdapterBuffered(new File(workDir, Segmenter.SEGMENTS_FILENAME));
        // The first byte of the segments file must be the type id of SegmentedWay; otherwise the
        // stream is closed before the exception, so no handle leaks.
        if (VarTypeDesk.typeIdOf(SegmentedWay.class) != inStream.readByte()) {
            inStream.close();
            throw new RuntimeException("Unexpected VarType in " + Segmenter.SEGMENTS_FILENAME);
        }

        // segment data goes to a temp file first, behind vertices and edges later
        File segmentsFile = new File(workDir, graphFile.getName() + ".tmp");
        OutStream segments = new OutStreamDisk(segmentsFile);
        try {
            SegmentedWay way = new SegmentedWay();
            while (!inStream.isEof()) {
                way.readFromStream(inStream);
                interceptor.onWay(way);
                // A positive getOneway sets the sign bit, which is later ORed into both edge ids,
                // so oneway edges get negative ids.
                int oneway = way.getOneway() > 0 ? 1 << 31 : 0;
                // The name is encoded once per way and reused for each of its segments.
                byte[] name = way.getName().toString().getBytes(Utils.UTF8);

                for (int i = 0; i < way.getNumberOfSegments(); i++) {
                    int segmentId = way.getFirstSegmentId() + i;
                    Node[] nodes = way.getSegmentNodes(i);
                    segments.writeLong(way.getId());
                    segments.writeByte(way.getClazz());
                    segments.writeInt(way.getKmh());
                    segments.writeInt(name.length);
                    segments.writeBytes(name);
                    segments.writeInt(nodes.length);
                    double km = 0;
                    // The km value is the sum of the distances between consecutive nodes; a
                    // single-node segment gives 0.
                    for (int k = 0; k < nodes.length; k++) {
                        if (k > 0) {
                            km += GeoUtils.calcDistance(nodes[k - 1].getLat(), nodes[k - 1].getLon(), nodes[k].getLat(), nodes[k].getLon());
                        }
                        segments.writeLong(Double.doubleToLongBits(nodes[k].getLat()));
                        segments.writeLong(Double.doubleToLongBits(nodes[k].getLon()));
                    }

                    int sourceId = way.getSourceVertexId(i);
                    int targetId = way.getTargetVertexId(i);
                    // The BitSet makes each vertex's position and its onVertex call happen once,
                    // at the first segment that touches it. A loop segment whose source equals its
                    // target is handled once, from nodes[0].
                    for (int v : new int[] {sourceId, targetId}) {
                        if (!seen.get(v)) {
                            seen.set(v);
                            Node node = v == sourceId ? nodes[0] : nodes[nodes.length - 1];
                            if (v >= lats.length) {
                                // The arrays grow to twice the needed index. For example, v = 1500
                                // with length 1024 grows them to 3000, so v fits.
                                lats = Arrays.copyOf(lats, 2 * v);
                                lons = Arrays.copyOf(lons, 2 * v);
                            }
                            lats[v] = node.getLat();
                            lons[v] = node.getLon();
                            // nVertices is the highest id seen, not a count; ids never seen are
                            // written with coordinates 0.0.
                            nVertices = Math.max(nVertices, v);
                            interceptor.onVertex(new Vertex(v, node.getLat(), node.getLon()));
                        }
                    }

                    // The h value is hours, computed as km / kmh, e.g. 12 km at 60 km/h gives 0.2;
                    // a kmh of 0 gives an infinite float.
                    float h = (float) (km / way.getKmh());
                    // Segment s gets edge ids 2s-1 (forward) and 2s (reverse), e.g. segment 3
                    // gives 5 and 6.
                    Edge forward = new Edge((2 * segmentId - 1) | oneway, sourceId, targetId, (float) km, h);
                    interceptor.onEdgeCreate(forward, i, false);
                    edges.add(forward);
                    Edge reverse = new Edge((2 * segmentId) | oneway, targetId, sourceId, (float) km, h);
                    interceptor.onEdgeCreate(reverse, i, true);
                    edges.add(reverse);
                    nSegments++;
                }
            }
        } finally {
            inStream.close();
            segments.close();
        }

        // List.sort is stable, so edges with the same source keep their creation order.
        edges.sort(Comparator.comparingInt(Edge::getSourceId)); // stable

        OutStream out = new OutStreamDisk(graphFile);
        // The header holds the highest vertex id and then the segment count; the edge count is
        // twice the segment count.
        out.writeInt(nVertices);
        out.writeInt(nSegments);
        for (int v = 1; v <= nVertices; v++) {
            out.writeLong(Double.doubleToLongBits(lats[v]));
            out.writeLong(Double.doubleToLongBits(lons[v]));
        }
        for (int e = 0; e < edges.size(); e++) {
            Edge edge = edges.get(e);
            interceptor.onEdgePosition(e + 1, edge); // edge index 0 is the graph's dummy
            out.writeInt(edge.getSourceId());
            out.writeInt(edge.getTargetId());
            out.writeInt(edge.getId());
            out.writeInt(Float.floatToIntBits(edge.getKm()));
            out.writeInt(Float.floatToIntBits(edge.getH()));
            out.writeInt(edge.getFlags());
        }
        InStream segmentsIn = new InStreamAdapterBuffered(segmentsFile);
        byte[] buf = new byte[0x10000];
        // The temp file is appended in 64 KiB chunks; a short final chunk is trimmed so that only
        // its n bytes are written.
        for (int n = segmentsIn.readBytes(buf); n > 0; n = segmentsIn.readBytes(buf)) {
            out.writeBytes(n == buf.length ? buf : Arrays.copyOf(buf, n));
        }
        segmentsIn.close();
        segmentsFile.delete();
        out.close();

        interceptor.onClose(graphFile);
        log.info(graphFile.getName() + " written: " + Utils.DF(nVertices) + " vertices, "
                + Utils.DF(edges.size()) + " edges - " + Utils.MB());
    }

    @Override
    public void close() {
        interceptor = null;
    }
}
