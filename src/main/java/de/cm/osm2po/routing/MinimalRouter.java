package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;
import java.util.Properties;

/**
 * This is the pure implementation of a routing algorithm.
 *
 * It is single threaded. If you need more performance you can instantiate
 * multiple Instances.
 *
 */
public class MinimalRouter implements MultiPathRouter {

  private Log log = new Log();

  // Initial size and growth step of the PriorityQueue
  private static final int PQ_INITIAL_CAPACITY = 10000;
  private int pqSize;
  private int pqCapacity;
  private int[] pqEdgeIdxs;
  private double[] pqCosts;

  // VertexStates (WayGoingBackwards)
  private int[] wgbs;

  // cached Properties of PriorityQueue.Remove()
  private int pqrEdgeIdx;
  private double pqrCost;

  // Parameters
  private Graph graph;
  private float[] edgeCosts;
  private double maxCost;
  private boolean dirty; // indicates one-time usage
  private boolean resetOnZero;
  private boolean ignoreOneWays;

  @Override
  public void reset() {
    dirty = false;
    pqEdgeIdxs = null;
    pqCosts = null;
    wgbs = null;
  }

  @Override
  public void setLog(Log log) {
    this.log = (null == log) ? Log.empty() : log;
  }

  private void initPqAndWgb() {
    // initialize the PriorityQueue
    pqSize = 0;
    pqCapacity = PQ_INITIAL_CAPACITY;
    pqEdgeIdxs = new int[pqCapacity];
    pqCosts = new double[pqCapacity];
    // initialize WayGoingBackwards
    int nVertices = graph.getEdgeEntries().length;
    wgbs = new int[nVertices];
    // vertex(0) is sink for PQ
    wgbs[0] = -1;
  }

  @Override
  public void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
    init(graph, maxCost, params);
    initPqAndWgb();
    startWithVertex(sourceId);
    traverseInternal(targetId);
  }

  @Override
  public void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
    traverse(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
  }

  @Override
  public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
    traverse(graph, sourceId, targetId, maxCost, params);
    if (!isVisited(targetId)) {
      return null;
    }
    return makePath(targetId);
  }

  @Override
  public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
    return findPath(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
  }

  private void init(Graph graph, float maxCost, Properties params) {
    if (dirty) {
      throw new IllegalStateException("Router already in use. Call reset() first.");
    }
    dirty = true;
    this.maxCost = maxCost;
    this.graph = graph;
    if (null == params) {
      params = new Properties();
    }
    boolean shortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
    resetOnZero = Boolean.valueOf(params.getProperty("resetOnZero", "false"));
    ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));

    if (shortestPath) {
      edgeCosts = this.graph.getEdgeCostsKm();
    } else {
      edgeCosts = this.graph.getEdgeCostsH();
    }
  }

  /**
   * This method allows to override the method for calculating the cost to get
   * from one edge to another.
   *
   * Also for Turn-Restrictions this method can be overridden.
   *
   * fromEdgeIdx is set to 0 while starting.
   *
   */
  protected double calcEdgeCost(int edgeIdx, int fromEdgeIdx) {
    return edgeCosts[edgeIdx];
  }

  private void startWithVertex(int fromSourceId) {
    int[] edgeEntries = graph.getEdgeEntries();
    int[] edgeSourceIds = graph.getEdgeSourceIds();
    int[] edgeTargetIds = graph.getEdgeTargetIds();
    int[] edgeIds = graph.getEdgeIds();

    wgbs[fromSourceId] = -1; // is set to avoid the way-back
    for (int edgeIdx = edgeEntries[fromSourceId]; edgeSourceIds[edgeIdx] == fromSourceId; edgeIdx++) {
      int targetId = edgeTargetIds[edgeIdx];
      // protect way-back and disconnected links
      if (wgbs[targetId] >= 0) {
        boolean isWrongWay = (edgeIds[edgeIdx] & (1 << 31 | 1)) == (1 << 31);
        if (!isWrongWay || ignoreOneWays) {
          double cost = calcEdgeCost(edgeIdx, 0);
          if (cost >= 0 && cost < maxCost) {
            pqInsertOrUpdate(edgeIdx, cost, targetId);
          }
        }
      }
    }
  }

  private void traverseInternal(int toTargetId) {
    int[] edgeEntries = graph.getEdgeEntries();
    int[] edgeSourceIds = graph.getEdgeSourceIds();
    int[] edgeTargetIds = graph.getEdgeTargetIds();
    int[] edgeIds = graph.getEdgeIds();

    while (pqSize > 0) {
      // remove cheapest Arc
      pqRemove();

      // settle the node at the end of the cheapest Arc
      int targetId = edgeTargetIds[pqrEdgeIdx];
      // mark this node settled and save the EdgeIdx of the cheapest Arc
      wgbs[targetId] = pqrEdgeIdx | (1 << 31);

      if (targetId == toTargetId) {
        return;
      }

      // calculate the fixpoint (costs) of all unsettled nodes linked to target
      int sourceId = targetId;
      int edgeIdx = edgeEntries[sourceId];
      do {
        targetId = edgeTargetIds[edgeIdx];
        // protect way-back and disconnected links
        if (wgbs[targetId] >= 0) {
          boolean isWrongWay = (edgeIds[edgeIdx] & (1 << 31 | 1)) == (1 << 31);
          if (!isWrongWay || ignoreOneWays) {
            double cost = calcEdgeCost(edgeIdx, pqrEdgeIdx);
            if (cost >= 0) {
              if (cost > 0 || !resetOnZero) { // shortcut to avoid sum.
                cost += pqrCost;
              }
              if (cost < maxCost) {
                // Insert or update the priority queue
                // elements get automatically settled when selected
                pqInsertOrUpdate(edgeIdx, cost, targetId);
              }
            }
          }
        }
        edgeIdx++;

        // asc. sorted edge-table makes things easy
      } while (sourceId == edgeSourceIds[edgeIdx]);
    }
  }

  @Override
  public final int[] makePath(int toTargetId) {
    if (!isVisited(toTargetId)) {
      return null;
    }
    int[] edgeSourceIds = graph.getEdgeSourceIds();

    int INITIAL_CAPACITY = 1000; // edge-buffer - will autogrow
    int[] pathIds = new int[INITIAL_CAPACITY];
    int n = 0;

    int targetId = toTargetId;
    while (true) {
      if (pathIds.length == n) {
        pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
      }
      int edgeIdx = (wgbs[targetId] & (0xffffffff >>> 1));
      if (edgeIdx == (0xffffffff >>> 1)) {
        // arrived at root-Node
        break;
      }
      int sourceId = edgeSourceIds[edgeIdx];
      pathIds[n++] = edgeIdx;
      targetId = sourceId;
    }

    // consolidate earlier allocation
    pathIds = Arrays.copyOf(pathIds, n);
    // reverse path
    int j = n - 1;
    int i = 0;
    while (i < j) {
      int z = pathIds[i];
      pathIds[i] = pathIds[j];
      pathIds[j] = z;
      i++;
      j--;
    }
    return pathIds;
  }

  /**
   * Return all settled Vertices.
   */
  @Override
  public final int[] getVisited() {
    int len = wgbs.length;
    int[] buffer = new int[len / 2];
    int n = 0;
    for (int vertexId = 1; vertexId < len; vertexId++) {
      int edgeIdx = wgbs[vertexId];
      // negative means 'settled', 0 or positive means 'not settled'
      if (edgeIdx < 0) {
        if (buffer.length < vertexId) {
          buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5));
        }
        buffer[n++] = vertexId;
      }
    }
    return Arrays.copyOf(buffer, n);
  }

  /**
   * Verifies if a given VertexId is settled.
   */
  @Override
  public final boolean isVisited(int vertexId) {
    if (vertexId < 1 || vertexId > wgbs.length - 1) {
      return false;
    }
    return wgbs[vertexId] < 0;
  }

  // +++ priority queue ++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  private void pqGrow() {
    pqCapacity += PQ_INITIAL_CAPACITY;
    pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
    pqCosts = Arrays.copyOf(pqCosts, pqCapacity);
    log.debug("Priority queue capacity increased to " + pqCapacity);
  }

  private void pqInsertOrUpdate(int edgeIdx, double cost, int targetId) {
    // pos is 0 if this is a new vertex
    int pqPos = wgbs[targetId];

    if (0 == pqPos) {
      // new vertex
      pqPos = ++pqSize;
      if (pqSize >= pqCapacity) {
        pqGrow();
      }
      pqEdgeIdxs[pqPos] = edgeIdx;
      pqCosts[pqPos] = cost;
      wgbs[targetId] = pqPos;
    } else {
      // improve existing vertex entry
      if (!(pqCosts[pqPos] > cost)) {
        return;
      }
      pqEdgeIdxs[pqPos] = edgeIdx;
      pqCosts[pqPos] = cost;
    }

    // update heaptree
    pqUpheap(pqPos);
  }

  /**
   * Removes the root-element (QueueElement with the lowest costOrCapacity). The
   * root-element is the first on eof the heaptree.
   *
   */
  private void pqRemove() {
    // results are cached as private fields
    pqrEdgeIdx = pqEdgeIdxs[1];
    pqrCost = pqCosts[1];
    // copy the element 'from the given index to index 1'
    // this means the heaptree gets shortened
    pqSwap(1, pqSize);
    pqSize--;
    pqDownheap(1);
  }

  private void pqSwap(int pos1, int pos2) {
    int[] edgeTargetIds = graph.getEdgeTargetIds();

    // read first element
    int edgeIdx1 = pqEdgeIdxs[pos1];
    double cost1 = pqCosts[pos1];
    // read second element
    int edgeIdx2 = pqEdgeIdxs[pos2];
    double cost2 = pqCosts[pos2];
    // write them swapped
    pqEdgeIdxs[pos1] = edgeIdx2;
    pqCosts[pos1] = cost2;
    pqEdgeIdxs[pos2] = edgeIdx1;
    pqCosts[pos2] = cost1;
    // update VertexIdx
    int targetId1 = edgeTargetIds[edgeIdx1];
    int targetId2 = edgeTargetIds[edgeIdx2];
    wgbs[targetId1] = pos2;
    wgbs[targetId2] = pos1;
  }

  private void pqUpheap(int pos) {
    while (pos != 1) {
      int parentPos = pos >> 1;

      // child is bigger than parent
      if (pqCosts[parentPos] < pqCosts[pos]) {
        break;
      }
      // swap parent and child
      pqSwap(pos, parentPos);
      pos = parentPos;
    }
  }

  private void pqDownheap(int pos) {
    int childPos = pos << 1;
    while (childPos <= pqSize) {
      // pick the cheaper one of both children
      int childRightPos = childPos + 1;
      if (childRightPos <= pqSize && pqCosts[childRightPos] < pqCosts[childPos]) {
        childPos = childRightPos;
      }

      // is parent lighter than child? => all is ok
      if (pqCosts[pos] < pqCosts[childPos]) {
        break;
      }

      // swap parent and child
      pqSwap(pos, childPos);
      pos = childPos;
      childPos = pos << 1;
    }
  }
}
