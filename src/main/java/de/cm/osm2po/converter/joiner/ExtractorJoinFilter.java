/*
 * Writes ways that match a clazz/flag predicate into a separate work directory, split into
 * per-tile way files plus one shared file, with optional id offsets. validate records a matching
 * way and returns false for it, and the following tiledInto call writes that recorded way either
 * to the shared stream or to its tile's stream, which is created on first use. close hands the
 * counters and tiles to a TileManager, writes its file and closes every stream. open must run
 * first, since it creates the shared stream and requires the work directory property.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Extracts an area/way-set into a separate tiled work directory.
 */
public class ExtractorJoinFilter implements JoinFilter {
    /**
     * Property keys are instance fields because open prefixes them in place.
     */
    private String PROP_WORK_DIR = "joinFilter.workDir";
    private String PROP_WORK_PREFIX = "joinFilter.prefix";
    private String PROP_OFFSET_NODE = "joinFilter.nodeIdOffset";
    private String PROP_OFFSET_WAY = "joinFilter.wayIdOffset";
    private String PROP_CLAZZES = "joinFilter.clazzes";
    private String PROP_FLAGS = "joinFilter.flags";

    private Log log;
    private File workToDir;
    private Way way;
    private TileManager tileManager;
    private Map<Integer, Tile> tileMap;
    private long nSharedWays;
    private long nSharedWaysNodes;
    private OutStreamDisk osShared;
    private long nodeIdOffset;
    private long wayIdOffset;
    private ClazzFlagPredicate filter;

    @Override
    public void open(Config config, String prefix) {
        this.log = config.getLog();
        if (prefix != null) {
            PROP_WORK_DIR = prefix + "." + PROP_WORK_DIR;
            PROP_WORK_PREFIX = prefix + "." + PROP_WORK_PREFIX;
            PROP_OFFSET_NODE = prefix + "." + PROP_OFFSET_NODE;
            PROP_OFFSET_WAY = prefix + "." + PROP_OFFSET_WAY;
            PROP_CLAZZES = prefix + "." + PROP_CLAZZES;
            PROP_FLAGS = prefix + "." + PROP_FLAGS;
        }
        String strFlags = config.getProperty(PROP_FLAGS);
        String strClazzes = config.getProperty(PROP_CLAZZES);

        this.filter = new ClazzFlagPredicate(strFlags, strClazzes);

        // Offsets default to 0, which leaves ids unchanged; a non-numeric value makes parseLong
        // throw NumberFormatException.
        this.nodeIdOffset = Long.parseLong(config.getProperty(PROP_OFFSET_NODE, "0"));
        this.wayIdOffset = Long.parseLong(config.getProperty(PROP_OFFSET_WAY, "0"));

        // The work prefix falls back to the config's own prefix when not set.
        String workPrefix = config.getProperty(PROP_WORK_PREFIX, config.getPrefix());
        String strWorkDir = config.getProperty(PROP_WORK_DIR);
        if (null == strWorkDir) {
            throw new RuntimeException("Property '" + PROP_WORK_DIR + "' not set");
        }
        log.note("Extracting '" + workPrefix + "' to '" + strWorkDir + "'");
        this.workToDir = new File(strWorkDir);
        this.workToDir.mkdirs();

        this.tileMap = new HashMap<Integer, Tile>(256);
        tileManager = new TileManager(config);
        tileManager.setWorkDir(this.workToDir);
        tileManager.setPrefix(workPrefix);

        // Each way file begins with one type byte for Way, written before any way record; new tile
        // files get the same header below.
        osShared = new OutStreamDisk(new File(this.workToDir, "jw_shared.2po"));
        osShared.writeByte(VarTypeDesk.typeIdOf(Way.class));
    }

    @Override
    public boolean validate(Way way) {
        if (filter.matches(way)) {
            this.way = way;
            return false; // matches: no further work and cancel validation.
        }
        else {
            // Clearing the recorded way makes the next tiledInto call return at once for a
            // non-matching way.
            this.way = null;
            return true;
        }
    }

    /**
     * Changes the way and its nodes in place; e.g. way id 100 with offset 1000 becomes 1100.
     */
    private void handleIdOffsets(Way way){
        if (wayIdOffset != 0) {
            way.setId(way.getId() + wayIdOffset);
        }
        if (nodeIdOffset != 0) {
            for (Node node : way.getNodes()) {
                node.setId(node.getId() + nodeIdOffset);
            }
        }

    }

    @Override
    public void tiledInto(int tileId, boolean written) {
        if (null == way) {
            return;
        }
        // A negative tile id means the shared stream; only the way and node totals are counted and
        // no Tile is created.
        if (tileId < 0) { // shared
            nSharedWays++;
            nSharedWaysNodes += way.getNodes().length;
            handleIdOffsets(way);
            way.writeToStream(osShared);
        }
        else {
            Tile tile = tileMap.get(tileId);
            // Tiles are created lazily, so only tiles that received at least one way get a file
            // and appear in the TileManager.
            if (null == tile) {
                tile = new Tile(tileId);
                tileMap.put(tileId, tile);
                File tiledWayFile = new File(workToDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
                OutStreamDisk osd = new OutStreamDisk(tiledWayFile);
                osd.writeByte(VarTypeDesk.typeIdOf(Way.class));
                tile.setOutStreamDisk(osd);
            }

            handleIdOffsets(way);

            way.writeToStream(tile.getOutStreamDisk());
            tile.incTiledWaysCounter();
            Node[] wayNodes = way.getNodes();
            int nWayNodes = wayNodes.length;
            tile.incTiledWaysNodesCounter(nWayNodes);
            // Each node's lat/lon-only flag is passed to the tile's node counter.
            for (int j = 0; j < nWayNodes; j++) {
                tile.incNodeCounter(wayNodes[j].isLatLonOnly());
            }
        }
    }

    @Override
    public void close() {
        // Counters and tiles are handed to the TileManager before its file is written; the way
        // streams are closed afterwards.
        tileManager.setNumberOfSharedWays(nSharedWays);
        tileManager.setNumberOfSharedWaysNodes(nSharedWaysNodes);
        tileManager.setTiles(tileMap.values());
        tileManager.writeToFile();
        osShared.close();
        for (Tile tile : tileMap.values()) {
            tile.getOutStreamDisk().close();
        }
    }
}
