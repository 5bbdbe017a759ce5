/*
 * Replaces per-edge routing costs in the hour or kilometre cost array taken from a graph, keeping
 * a copy of the starting values so they can be restored. Costs are addressed by segment id:
 * segment s maps to edge id 2(s-1) forward and 2(s-1)+1 reverse, and the graph's transformed edge
 * index turns that edge id into an array slot. Overrides come one at a time or in bulk from a
 * PostgreSQL binary COPY file.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;

import java.io.File;
import java.util.Arrays;

/**
 * Override the current EdgeCosts of a graph without changing the graph itself.
 * The GraphCostsOverrider memorizes the original costs.
 */
public class GraphCostsOverrider {

  private Log log;
  private int nEdges;
  private float[] originalCosts;
  private float[] currentCosts;
  private int[] edgeIdxs;

  public GraphCostsOverrider(Graph graph, boolean hOrKm, Log log) {
    this.log = log;
    this.nEdges = graph.getEdgeIds().length;
    this.edgeIdxs = graph.createTransformedEdgeIndex();

    currentCosts = hOrKm ? graph.getEdgeCostsH() : graph.getEdgeCostsKm();
    // Taken before any override, so resetToOriginalCosts copies these nEdges values back.
    originalCosts = Arrays.copyOf(currentCosts, nEdges);

    log.debug("Original Costs are saved - " + Utils.MB());
  }

  public float[] getOriginalCosts() {
    return originalCosts;
  }

  public float[] getCurrentCosts() {
    return currentCosts;
  }

  public void resetToOriginalCosts() {
    System.arraycopy(originalCosts, 0, currentCosts, 0, nEdges);
  }

  public void close() {
    resetToOriginalCosts();
    originalCosts = null;
    currentCosts = null;
  }

  public void overrideCost(int segmentId, float cost, boolean reverse) {
    // Example: segment 5 reverse gives (5-1)<<1 = 8, plus 1 = 9, and edgeIdxs[9] then picks the
    // slot.
    int edgeId = ((segmentId - 1) << 1);
    if (reverse) {
      edgeId++;
    }
    int edgeIdx = edgeIdxs[edgeId];
    currentCosts[edgeIdx] = cost;
  }

  /**
   * Overrides and format the Costs as Float.
   *
   * The File is in PostgreSQL's binary COPY format.
   *
   * Columns: segmentId(integer32), cost(double64), reverse_cost(double64)
   *
   */
  public void overrideCostsFromPgBinary(File inFile) {
    InStream inStream = new InStreamDisk(inFile);
    int n = 0;

    try {
      // parse Header
      byte[] signature = new byte[11];
      inStream.readBytes(signature);
      int flagsField = inStream.readInt();
      // When this bit is set, the loop skips 8 bytes at the start of each row.
      boolean hasOIDS = (flagsField & (1 << 16)) != 0;
      int remainder = inStream.readInt();
      // skip remainder
      for (int i = 0; i < remainder; i++) {
        inStream.readByte();
      }

      log.debug("Signature  : " + Arrays.toString(signature) +
          "\nFlagsField : " + Integer.toBinaryString(flagsField) +
          "\nHas OIDS   : " + hasOIDS + "\nRemainder  : " + remainder);

      // parse Rows
      short cols = inStream.readShort();
      if (cols != 3 && cols != -1) {
        throw new RuntimeException("Expected colums: segmentId[integer32], cost[double64], reverse_cost[double64]");
      }
      // A field count of -1 is the file trailer, so an empty table stops here at once.
      while (cols != -1) {
        n++;
        if (hasOIDS) {
          inStream.readLong();
        }
        int segmentId = 0;
        // Each field starts with a 4-byte length, where -1 means SQL NULL; otherwise the value
        // follows, here a 4-byte integer.
        if (inStream.readInt() == -1) {
          throw new RuntimeException("SegmentId must not be NULL");
        } else {
          segmentId = inStream.readInt();
        }
        int edgeId = ((segmentId - 1) << 1); // index * 2

        // A NULL cost leaves the current forward cost as it is; a value is narrowed from double to
        // float.
        if (inStream.readInt() != -1) {
          double cost = Double.longBitsToDouble(inStream.readLong());
          int edgeIdx = edgeIdxs[edgeId];
          currentCosts[edgeIdx] = (float) cost;
        }
        edgeId++;
        if (inStream.readInt() != -1) {
          double cost = Double.longBitsToDouble(inStream.readLong());
          int edgeIdx = edgeIdxs[edgeId];
          currentCosts[edgeIdx] = (float) cost;
        }
        cols = inStream.readShort();

        if (log.isEnabled(Log.LEVEL_PROGRESS)) {
          // Logs once per 131072 rows, the first time at row 131071, when the low 17 bits of the
          // count are all ones.
          if ((n & 0x1ffff) == 0x1ffff) {
            log.progress(Utils.DF(n) + " Rows processed - " + Utils.MB());
          }
        }
      }
    } finally {
      // Runs even when a malformed row throws, so the stream is closed before the exception
      // propagates.
      inStream.close();
    }
    System.gc(); // trigger gc to free the unused ram
    log.debug(Utils.DF(n) + " Rows processed - " + Utils.MB());
  }
}
