/*
 * Represents one grid cell: an integer id packing the cell's snapped lower corner in whole
 * degrees, plus counters of nodes, ways and segments that writeToStream and readFromStream
 * serialize. A transient node cache and output stream are used only while processing. Static
 * helpers snap coordinates onto a grid of tileSizeY by tileSizeX degrees, wrapping latitude modulo
 * 180 and longitude modulo 360, and they build ids and names and list every tile a buffered point
 * touches. The node cache is filled by cacheOsmNode or cacheOsmNodes, queried by lookupNode and
 * containsNode, and released by clearCache.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;

public class Tile implements Var<Tile>, Comparable<Tile> {

    public static final String SHARED_TILE_ID = "SHARED";

    private int id;
    private long nComplexNodes;
    private long nFormNodes;
    private long nTiledWays;
    private long nTiledWaysNodes;
    private long nSegments;

    /**
     * Transient fields are neither written nor read by the stream methods, so they exist only in
     * memory.
     */
    private transient OsmNodeCache osmNodeCache;
    private transient OutStreamDisk outStreamDisk;
    private transient boolean isRelevantTile;

    public Tile() {}

    public Tile(int id) {
        this.id = id;
    }

    /**
     * Orders by descending total node count, so sorting puts the largest tiles first; equal totals
     * compare as 0.
     */
    @Override
    public int compareTo(final Tile that) {
        final long thatNodes = that.nFormNodes + that.nComplexNodes;
        final long thisNodes = this.nFormNodes + this.nComplexNodes;

        if (thatNodes > thisNodes) {
            return 1;
        }
        if (thatNodes < thisNodes) {
            return -1;
        }
        return 0;
    }

    /**
     * Creates the cache lazily and counts the node as form or complex according to isLatLonOnly.
     */
    public void cacheOsmNode(final OsmNode osmNode) {
        if (null == osmNodeCache) {
            osmNodeCache = new OsmNodeCache();
        }
        osmNodeCache.add(osmNode);
        incNodeCounter(osmNode.isLatLonOnly());
    }

    /**
     * Replaces any existing cache with one filled from a file whose first byte must be OsmNode's
     * type id, then sorts the cache. A single OsmNode instance is refilled for every record, and
     * the counters are not changed. On OutOfMemoryError the cache is cleared and false is
     * returned; other errors are wrapped in a RuntimeException. The finally block logs the count
     * and closes the stream in every case.
     */
    public boolean cacheOsmNodes(final File osmNodesFile, final Log log) {

        int nNodes = 0;
        InStream inStream = null;

        try {
            osmNodeCache = new OsmNodeCache();

            inStream = new InStreamDisk(osmNodesFile);
            if (VarTypeDesk.typeIdOf(OsmNode.class) != inStream.readByte()) {
                throw new RuntimeException("Wrong Node File " + osmNodesFile.getAbsolutePath());
            }

            OsmNode osmNode = new OsmNode();
            while (!inStream.isEof()) {
                osmNode.readFromStream(inStream);
                osmNodeCache.add(osmNode);
                nNodes++;
                // Logs progress every 5,000,000 nodes, measured against the counters set before
                // this call.
                if (nNodes % 5000000 == 0) {
                    log.progress(Utils.DF(nNodes) + " of " + Utils.DF(getNumberOfNodes()) + " nodes cached (" + Tile.getTileName(id) + ") - " + Utils.MB());
                }
            } 

            log.progress("Sorting");
            osmNodeCache.sort();
        } catch (OutOfMemoryError ome) {
            log.warn("Wrong estimation of free memory - " + Utils.MB());
            log.debug("NodeCache used for Complex: " + Utils.DF(osmNodeCache.getUsedCache()));
            osmNodeCache.clear();
            return false;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        } finally {
            log.info(Utils.DF(nNodes) + " of " + Utils.DF(getNumberOfNodes()) + " nodes cached (" + Tile.getTileName(id) + ") - " + Utils.MB());
            if (null != inStream) {
                inStream.close();
            }
        }

        return true;
    }

    public Node lookupNode(final long key) {
        // Requires a cache from cacheOsmNode or a successful cacheOsmNodes; after clearCache the
        // field is null and this throws NullPointerException.
        return osmNodeCache.getAsNode(key);
    }

    public boolean containsNode(final long key) {
        return osmNodeCache.contains(key);
    }

    public void clearCache() {
        if (null != osmNodeCache) {
            osmNodeCache.clear();
            osmNodeCache = null;
        }
    }

    @Override
    public String toString() {
        String s = "Id:" + id + " (" + getTileName(id) + ") "
                + "Nodes: " + Utils.DF(nFormNodes) + " plus " + Utils.DF(nComplexNodes) + " complex";
        if (nTiledWays > 0) {
            s += "\nWays:" + Utils.DF(nTiledWays) + " WayNodes:" + Utils.DF(nTiledWaysNodes);
        }
        if (nSegments > 0) {
            s += " Segments:" + Utils.DF(nSegments);
        }
        return s;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRelevantTile(boolean isRelevantTile) {
        this.isRelevantTile = isRelevantTile;
    }

    public boolean isRelevantTile() {
        return isRelevantTile;
    }

    public void resetNodeCounter() {
        nFormNodes = 0;
        nComplexNodes = 0;
    }
    public void incNodeCounter(boolean isLatLonOnly) {
        if (isLatLonOnly) {
            nFormNodes++;
        } else {
            nComplexNodes++;
        }
    }

    public void resetTiledWaysCounter() {
        nTiledWays = 0;
        nTiledWaysNodes = 0;
    }

    public void incTiledWaysCounter() {
        nTiledWays++;
    }

    public void incTiledWaysNodesCounter(int addNum) {
        nTiledWaysNodes += addNum;
    }

    public void setNumberOfSegments(long nSegments) {
        this.nSegments = nSegments;
    }

    public long getNumberOfNodes() {
        return nFormNodes + nComplexNodes;
    }

    public long getNumberOfWays() {
        return nTiledWays;
    }

    public long getNumberOfSegments() {
        return nSegments;
    }

    public long getNumberOfWaysNodes() {
        return nTiledWaysNodes;
    }

    protected long estimateRamUsage() {
        // e.g. 1,000 complex and 2,000 form nodes give 24,000 + 32,000 = 56,000.
        return nComplexNodes * 24 + nFormNodes * 2* 8;
    }

    public void setOutStreamDisk(final OutStreamDisk outStreamDisk) {
        this.outStreamDisk = outStreamDisk;
    }

    public OutStreamDisk getOutStreamDisk() {
        return outStreamDisk;
    }

    private static int getTileId(final int y, final int x) {
        // The offsets make both parts non-negative: y in -90..89 becomes 0..179 in the high 16
        // bits and x in -180..179 becomes 0..359 in the low 16 bits, e.g. y=-10, x=20 gives (80 <<
        // 16) | 200.
        final int tileY = y + 90;
        final int tileX = x + 180;
        return (tileY << 16) | tileX;
    }

    public static String getTileName(final int tileId) {

        // Reverses getTileId and formats a hemisphere letter (Z for zero) followed by three
        // zero-padded digits, e.g. y=-10, x=20 gives "S010E020" and the origin gives "Z000Z000".
        final int y = (tileId >>> 16) - 90;
        final int x = (tileId & 0xffff) - 180;

        String lon000 = String.valueOf(StrictMath.abs(x) + 1000);
        lon000 = lon000.substring(lon000.length() - 3);

        String lat000 = String.valueOf(StrictMath.abs(y) + 1000);
        lat000 = lat000.substring(lat000.length() - 3);

        return (y == 0 ? "Z" : (y < 0 ? "S" : "N")) + lat000 +
               (x == 0 ? "Z" : (x < 0 ? "W" : "E")) + lon000;
    }

    public static int getTileId(final double lat, final double lon, final int tileSizeY, final int tileSizeX) {
        final int y = snapDownToY(lat, tileSizeY);
        final int x = snapDownToX(lon, tileSizeX);
        return getTileId(y, x);
    }

    public static boolean isInTileExlusive(final double lat, final double lon, final double tileBuffer, final int tileSizeY, final int tileSizeX) {
        // True only when the snapped box of the point plus or minus the buffer falls in a single
        // tile.
        final int y1 = snapDownToY(lat - tileBuffer, tileSizeY);
        final int x1 = snapDownToX(lon - tileBuffer, tileSizeX);
        final int y2 = snapDownToY(lat + tileBuffer, tileSizeY);
        final int x2 = snapDownToX(lon + tileBuffer, tileSizeX);
        return y1 == y2  &&  x1 == x2;
    }

    /**
     * Shared scratch buffer, which is why getTileIds is synchronized; callers receive a copy of
     * only the used part.
     */
    private static int tileIds[] = new int[128];

    public synchronized static int[] getTileIds(final double lat, final double lon, final int tileSizeY, final int tileSizeX, final double tileBuffer, final boolean spherical) {

        double tileBufferY = tileBuffer;
        double tileBufferX = tileBuffer;

        // Widens the x buffer by 1/cos of the latitude shifted by one tile height (down when lat
        // is at least 0, up when it is negative) and caps it at tileSizeX, e.g. buffer 0.1 at lat
        // 61 with tiles of 1 uses cos 60° = 0.5 and gets 0.2.
        if (spherical) {
            double y = lat < 0 ? lat + tileSizeY : lat - tileSizeY;
            double xFactor = 1. / StrictMath.cos(StrictMath.toRadians(y));
            tileBufferX *= xFactor;
            if (tileBufferX > tileSizeX) {
                tileBufferX = tileSizeX;
            }
        }

        final int y1 = snapDownToY(lat - tileBufferY, tileSizeY);
        final int x1 = snapDownToX(lon - tileBufferX, tileSizeX);
        final int y2 = snapDownToY(lat + tileBufferY, tileSizeY);
        final int x2 = snapDownToX(lon + tileBufferX, tileSizeX);
        int count = 0;

        // Walks rows and then columns using the wrapping increments and stops on reaching y2 and
        // x2. Across the antimeridian, x1 = 179 and x2 = -180 with tiles of 1 yield 179 and then
        // -180.
        for (int y = y1;; y = incY(y, tileSizeY)) {
            for (int x = x1;; x = incX(x, tileSizeX)) {
                tileIds[count++] = getTileId(y, x);
                if (x == x2) {
                    break;
                }
            }
            if (y == y2) {
                return Arrays.copyOf(tileIds, count);
            }
        }
    }

    private static int snapDownToY(final double lat, final int tileSizeY) {
        // Shifting by 180 makes floor snap negative latitudes downward too: lat 47.3 with size 1
        // gives 227, then 47, while lat -0.5 gives 179, mapped to -1.
        double y = StrictMath.floor((lat + 180.) / tileSizeY);
        y = (y * tileSizeY) % 180.;
        if (y >= 90.) {
            y -= 180.;
        }
        return (int) y;
    }

    private static int snapDownToX(final double lon, final int tileSizeX) {
        // e.g. lon -0.5 with size 2: floor(359.5 / 2) = 179, then 358 % 360 = 358, mapped to -2.
        double x = StrictMath.floor((lon + 360.) / tileSizeX);
        x = (x * tileSizeX) % 360.;
        if (x >= 180.) {
            x -= 360.;
        }
        return (int) x;
    }


    private static int incY(int y, int dy) {
        // Steps one tile and wraps into -90..89, e.g. 89 + 1 gives -90.
        y = (y + dy + 180) % 180;
        if (y >= 90) {
            y -= 180;
        }
        return y;
    }

    private static int incX(int x, int dx) {
        // Steps one tile and wraps into -180..179, e.g. 179 + 1 gives -180.
        x = (x + dx + 360) % 360;
        if (x >= 180) {
            x -= 360;
        }
        return x;
    }

    @Override
    public void writeToStream(final OutStream outStream) {
        // Field order must match readFromStream exactly.
        outStream.writeInt(id);
        outStream.writeLong(nComplexNodes);
        outStream.writeLong(nFormNodes);
        outStream.writeLong(nTiledWays);
        outStream.writeLong(nTiledWaysNodes);
        outStream.writeLong(nSegments);
    }

    @Override
    public Tile readFromStream(final InStream inStream) {
        // Fills and returns this same instance and leaves the transient fields as they were.
        id              = inStream.readInt();
        nComplexNodes   = inStream.readLong();
        nFormNodes      = inStream.readLong();
        nTiledWays      = inStream.readLong();
        nTiledWaysNodes = inStream.readLong();
        nSegments       = inStream.readLong();
        return this;
    }
}
