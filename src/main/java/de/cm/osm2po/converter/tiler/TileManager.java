package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapterBuffered;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The tiles of a conversion, their size and buffer, and its counters, kept in
 * {@code <prefix>_tiles.2po} in the work dir.
 * <p>
 * Property {@code tileSize}: {@code x} (default, one tile for the world) or
 * {@code YxX[,buffer]} in degrees (lat x lon, buffer default 0.1), e.g. {@code 1x1,0.1}.
 * <p>
 * Layout: VarString prefix, int tileSizeY, int tileSizeX, long tileBuffer (double bits),
 * long nWays, long nRelations, long nSharedWays, long nSharedWaysNodes, int n, n Tile records.
 */
public class TileManager {

    private Log log;
    private File workDir;
    private String prefix;
    private int tileSizeY = 180;
    private int tileSizeX = 360;
    private double tileBuffer;
    private long nWays;
    private long nRelations;
    private long nSharedWays;
    private long nSharedWaysNodes;
    private List<Tile> tiles = new ArrayList<Tile>();

    /** Takes work dir, prefix and tileSize from the config. */
    public TileManager(Config config) {
        log = config.getLog();
        workDir = config.getWorkDir();
        prefix = config.getPrefix();
        String tileSize = config.getProperty("tileSize", "x").trim();
        if (!"x".equals(tileSize)) {
            String[] sizeAndBuffer = tileSize.split(",");
            String[] yx = sizeAndBuffer[0].split("x");
            tileSizeY = Integer.parseInt(yx[0].trim());
            tileSizeX = Integer.parseInt(yx[1].trim());
            tileBuffer = sizeAndBuffer.length > 1 ? Double.parseDouble(sizeAndBuffer[1].trim()) : 0.1;
            if (tileSizeY < 1 || tileSizeX < 1 || 180 % tileSizeY != 0 || 360 % tileSizeX != 0) {
                throw new RuntimeException("tileSize '" + tileSize + "': sizes must divide 180 (lat) and 360 (lon)");
            }
        }
    }

    /** File name of the joined ways of a tile, {@code jw_shared.2po} for a tileId &lt; 0. */
    public static String TILED_WAYS_FILENAME(int tileId) {
        return tileId < 0 ? "jw_shared.2po" : "jw_" + Tile.getTileName(tileId) + ".2po";
    }

    /** File name of the nodes of a tile (type byte of OsmNode, OsmNode records). */
    public static String TILED_NODES_FILENAME(int tileId) {
        return "tn_" + Tile.getTileName(tileId) + ".2po";
    }

    private File getFile() {
        return new File(workDir, prefix + "_tiles.2po");
    }

    /** Reads {@code <prefix>_tiles.2po} from the work dir; tile size and buffer then come from the file. */
    public TileManager readFromFile() {
        InStream in = new InStreamDisk(getFile());
        prefix = new VarString().readFromStream(in).toString();
        tileSizeY = in.readInt();
        tileSizeX = in.readInt();
        tileBuffer = Double.longBitsToDouble(in.readLong());
        nWays = in.readLong();
        nRelations = in.readLong();
        nSharedWays = in.readLong();
        nSharedWaysNodes = in.readLong();
        tiles.clear();
        for (int n = in.readInt(); n > 0; n--) {
            tiles.add(new Tile().readFromStream(in));
        }
        in.close();
        return this;
    }

    /** Writes {@code <prefix>_tiles.2po} into the work dir. */
    public void writeToFile() {
        OutStream out = new OutStreamDisk(getFile());
        new VarString(prefix).writeToStream(out);
        out.writeInt(tileSizeY);
        out.writeInt(tileSizeX);
        out.writeLong(Double.doubleToLongBits(tileBuffer));
        out.writeLong(nWays);
        out.writeLong(nRelations);
        out.writeLong(nSharedWays);
        out.writeLong(nSharedWaysNodes);
        out.writeInt(tiles.size());
        for (Tile tile : tiles) {
            tile.writeToStream(out);
        }
        out.close();
    }

    /** Rewrites each tile's node file with only the nodes in the (sorted) set and recounts them. */
    public void compressTiles(LongArray nodeIdSet) {
        OsmNode node = new OsmNode();
        for (Tile tile : tiles) {
            File file = new File(workDir, TILED_NODES_FILENAME(tile.getId()));
            File tmpFile = new File(workDir, file.getName() + ".tmp");
            InStream in = new InStreamAdapterBuffered(file);
            OutStream out = new OutStreamDisk(tmpFile);
            out.writeByte(in.readByte());
            long nRead = tile.getNumberOfNodes();
            tile.resetNodeCounter();
            while (!in.isEof()) {
                node.readFromStream(in);
                if (nodeIdSet.contains(node.getId())) {
                    node.writeToStream(out);
                    tile.incNodeCounter(node.isLatLonOnly());
                }
            }
            in.close();
            out.close();
            file.delete();
            tmpFile.renameTo(file);
            log.info(file.getName() + " compressed from " + Utils.DF(nRead) + " to "
                    + Utils.DF(tile.getNumberOfNodes()) + " nodes");
        }
    }

    /**
     * The tiles. Each has its nodes in the work dir's file {@link #TILED_NODES_FILENAME(int)}
     * of its id, to be loaded by {@code tile.cacheOsmNodes(file, log)}.
     */
    public List<Tile> getTiles() {
        return tiles;
    }

    public void setTiles(Collection<Tile> tiles) {
        this.tiles = new ArrayList<Tile>(tiles);
    }

    /** Tile height in degrees latitude (180: one tile). */
    public int getTileSizeY() {
        return tileSizeY;
    }

    /** Tile width in degrees longitude (360: one tile). */
    public int getTileSizeX() {
        return tileSizeX;
    }

    /**
     * Buffer in degrees: a node lies in the node file of every tile within this distance;
     * Tile.isInTileExlusive(lat, lon, buffer, sizeY, sizeX) tells whether it lies in one only.
     */
    public double getTileBuffer() {
        return tileBuffer;
    }

    public void setWorkDir(File workDir) {
        this.workDir = workDir;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public long getNumberOfWays() {
        return nWays;
    }

    public void setNumberOfWays(long nWays) {
        this.nWays = nWays;
    }

    public long getNumberOfRelations() {
        return nRelations;
    }

    public void setNumberOfRelations(long nRelations) {
        this.nRelations = nRelations;
    }

    public long getNumberOfSharedWays() {
        return nSharedWays;
    }

    public void setNumberOfSharedWays(long nSharedWays) {
        this.nSharedWays = nSharedWays;
    }

    public long getNumberOfSharedWaysNodes() {
        return nSharedWaysNodes;
    }

    public void setNumberOfSharedWaysNodes(long nSharedWaysNodes) {
        this.nSharedWaysNodes = nSharedWaysNodes;
    }
}
