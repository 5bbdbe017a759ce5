package de.cm.osm2po.routing;

import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapterBuffered;

import java.io.File;
import java.util.Arrays;

/**
 * The routing graph, loaded from <code>&lt;prefix&gt;_2po.gph</code> (written by GraphBuilder).
 * <p>
 * Vertex ids run 1..n, vertex 0 is the sink. The edge arrays are sorted by source; index 0 is a
 * dummy edge 0-&gt;0 and one more dummy closes them. Edge id = 2*segmentId-1 forward,
 * 2*segmentId reverse; bit 31 is set on both edges of a oneway segment. Segment ids run 1..m.
 * <p>
 * File layout (big-endian):
 * <pre>
 * int n (vertices), int m (segments)
 * n x  double lat, double lon                                  vertices 1..n
 * 2m x int sourceId, int targetId, int edgeId, float km, float h, int flags   sorted by source
 * m x  long wayId, byte clazz, int kmh, int len, len bytes name (UTF-8),
 *      int nCoords, nCoords x (double lat, double lon)         segments 1..m, forward direction
 * </pre>
 */
public class Graph {

  private double[] vertexLats;
  private double[] vertexLons;

  private int[] edgeEntries;
  private int[] edgeSourceIds;
  private int[] edgeTargetIds;
  private int[] edgeIds;
  private float[] edgeCostsKm;
  private float[] edgeCostsH;
  private int[] edgeFlags;

  // segment data, index = segmentId
  private long[] wayIds;
  private byte[] clazzes;
  private int[] kmhs;
  private String[] names;
  private int[] coordOffsets; // coords of segment s: coordOffsets[s] .. coordOffsets[s+1]-1
  private double[] coordLats;
  private double[] coordLons;

  public Graph(File file) {
    InStream in = new InStreamAdapterBuffered(file);
    int n = in.readInt();
    int m = in.readInt();

    vertexLats = new double[n + 1];
    vertexLons = new double[n + 1];
    for (int v = 1; v <= n; v++) {
      vertexLats[v] = Double.longBitsToDouble(in.readLong());
      vertexLons[v] = Double.longBitsToDouble(in.readLong());
    }

    int nEdges = 2 * m + 2; // plus both dummies
    edgeSourceIds = new int[nEdges];
    edgeTargetIds = new int[nEdges];
    edgeIds = new int[nEdges];
    edgeCostsKm = new float[nEdges];
    edgeCostsH = new float[nEdges];
    edgeFlags = new int[nEdges];
    for (int e = 1; e < nEdges - 1; e++) {
      edgeSourceIds[e] = in.readInt();
      edgeTargetIds[e] = in.readInt();
      edgeIds[e] = in.readInt();
      edgeCostsKm[e] = Float.intBitsToFloat(in.readInt());
      edgeCostsH[e] = Float.intBitsToFloat(in.readInt());
      edgeFlags[e] = in.readInt();
    }

    wayIds = new long[m + 1];
    clazzes = new byte[m + 1];
    kmhs = new int[m + 1];
    names = new String[m + 1];
    coordOffsets = new int[m + 2];
    coordLats = new double[1024];
    coordLons = new double[1024];
    int nCoords = 0;
    for (int s = 1; s <= m; s++) {
      wayIds[s] = in.readLong();
      clazzes[s] = in.readByte();
      kmhs[s] = in.readInt();
      byte[] name = new byte[in.readInt()];
      in.readBytes(name);
      names[s] = new String(name, Utils.UTF8);
      int len = in.readInt();
      coordOffsets[s] = nCoords;
      if (nCoords + len > coordLats.length) {
        coordLats = Arrays.copyOf(coordLats, 2 * (nCoords + len));
        coordLons = Arrays.copyOf(coordLons, 2 * (nCoords + len));
      }
      for (int i = 0; i < len; i++, nCoords++) {
        coordLats[nCoords] = Double.longBitsToDouble(in.readLong());
        coordLons[nCoords] = Double.longBitsToDouble(in.readLong());
      }
    }
    coordOffsets[m + 1] = nCoords;
    in.close();
    createEdgeEntries();
  }

  /**
   * A graph on other vertices and edges (without the dummies) that shares the base's segment data.
   */
  Graph(Graph base, double[] vertexLats, double[] vertexLons, int[] sourceIds, int[] targetIds,
      int[] ids, float[] km, float[] h, int[] flags) {
    this.vertexLats = vertexLats;
    this.vertexLons = vertexLons;
    edgeSourceIds = withDummies(sourceIds);
    edgeTargetIds = withDummies(targetIds);
    edgeIds = withDummies(ids);
    edgeFlags = withDummies(flags);
    edgeCostsKm = new float[km.length + 2];
    edgeCostsH = new float[h.length + 2];
    System.arraycopy(km, 0, edgeCostsKm, 1, km.length);
    System.arraycopy(h, 0, edgeCostsH, 1, h.length);
    wayIds = base.wayIds;
    clazzes = base.clazzes;
    kmhs = base.kmhs;
    names = base.names;
    coordOffsets = base.coordOffsets;
    coordLats = base.coordLats;
    coordLons = base.coordLons;
    createEdgeEntries();
  }

  private static int[] withDummies(int[] arr) {
    int[] result = new int[arr.length + 2];
    System.arraycopy(arr, 0, result, 1, arr.length);
    return result;
  }

  private void createEdgeEntries() {
    edgeEntries = new int[vertexLats.length];
    for (int e = edgeSourceIds.length - 2; e > 0; e--) {
      edgeEntries[edgeSourceIds[e]] = e;
    }
  }

  /**
   * @return latitudes indexed by vertex id (length n+1, index 0 is the sink)
   */
  public double[] getVertexLats() {
    return vertexLats;
  }

  /**
   * @return longitudes indexed by vertex id (length n+1, index 0 is the sink)
   */
  public double[] getVertexLons() {
    return vertexLons;
  }

  /**
   * @return the index of the first edge of each vertex (indexed by vertex id), 0 when it has none
   */
  public int[] getEdgeEntries() {
    return edgeEntries;
  }

  public int[] getEdgeSourceIds() {
    return edgeSourceIds;
  }

  public int[] getEdgeTargetIds() {
    return edgeTargetIds;
  }

  /**
   * @return the edge ids by edge index: 2*segmentId-1 forward, 2*segmentId reverse, bit 31 oneway
   */
  public int[] getEdgeIds() {
    return edgeIds;
  }

  /**
   * @return the live costs in km by edge index
   */
  public float[] getEdgeCostsKm() {
    return edgeCostsKm;
  }

  /**
   * @return the live costs in hours by edge index
   */
  public float[] getEdgeCostsH() {
    return edgeCostsH;
  }

  /**
   * @return the flags the GraphBuildInterceptor gave each edge, by edge index
   */
  public int[] getEdgeFlags() {
    return edgeFlags;
  }

  /**
   * @return edge index by <code>(edgeId &amp; 0x7fffffff) - 1</code>
   */
  public int[] createTransformedEdgeIndex() {
    int[] edgeIdxs = new int[edgeIds.length - 2];
    for (int e = 1; e < edgeIds.length - 1; e++) {
      edgeIdxs[(edgeIds[e] & 0x7fffffff) - 1] = e;
    }
    return edgeIdxs;
  }

  /**
   * @return the segment id of the edge at edgeIdx
   */
  public int getSegmentId(int edgeIdx) {
    return ((edgeIds[edgeIdx] & 0x7fffffff) + 1) >> 1;
  }

  /**
   * @return true if the edge at edgeIdx runs against its segment's way direction
   */
  public boolean isReverse(int edgeIdx) {
    return (edgeIds[edgeIdx] & 1) == 0;
  }

  /**
   * @return the full geometry of the edge's segment as lat, lon pairs
   *     <code>{lat0, lon0, lat1, lon1, ...}</code>, from the edge's source to its target
   */
  public double[] getEdgeGeometry(int edgeIdx) {
    int segmentId = getSegmentId(edgeIdx);
    int from = coordOffsets[segmentId];
    int n = coordOffsets[segmentId + 1] - from;
    boolean reverse = isReverse(edgeIdx);
    double[] latLons = new double[2 * n];
    for (int i = 0; i < n; i++) {
      int c = reverse ? from + n - 1 - i : from + i;
      latLons[2 * i] = coordLats[c];
      latLons[2 * i + 1] = coordLons[c];
    }
    return latLons;
  }

  /**
   * @return the street name of the edge, empty if it has none
   */
  public String getName(int edgeIdx) {
    return names[getSegmentId(edgeIdx)];
  }

  /**
   * @return the id of the OSM way the edge was cut from
   */
  public long getWayId(int edgeIdx) {
    return wayIds[getSegmentId(edgeIdx)];
  }

  public int getKmh(int edgeIdx) {
    return kmhs[getSegmentId(edgeIdx)];
  }

  public byte getClazz(int edgeIdx) {
    return clazzes[getSegmentId(edgeIdx)];
  }
}
