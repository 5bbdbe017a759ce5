/*
 * For each source directory, finds its single tile file, takes the prefix from that file's name
 * and reads it through a TileManager pointed at that directory. The ways of each source tile are
 * appended to a per-id output stream held on a Tile in tileMap, and the shared ways to one shared
 * stream. These streams stay open across directories and are closed only in close, which then
 * writes the merged tile file. So init, run and close must be called in that order.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapterBuffered;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Merges (cmd m, instead of j) the joined work dirs of {@code merger.workDirs} (comma-separated),
 * each as ExtractorJoinFilter writes it ({@code jw_} tile files, {@code jw_shared.2po} and one
 * {@code <prefix>_tiles.2po}), into workDir: the ways of a tile in all dirs go into one
 * {@code jw_} file, the shared ways into {@code jw_shared.2po}, the counters are summed.
 */
public class Merger implements Processor {

    private Log log;
    private Config config;
    private File workDir;
    private String[] fromDirs;
    /**
     * Tile id to the merged Tile. It is created the first time any directory has that id and holds
     * the open output stream and the summed counters.
     */
    private Map<Integer, Tile> tileMap;
    private OutStreamDisk sharedOut;
    private long nShared;
    private long nSharedNodes;

    @Override
    public void init(Config config) {
        this.config = config;
        log = config.getLog();
        workDir = config.getWorkDir();
        String dirs = config.getProperty("merger.workDirs");
        if (null == dirs) {
            throw new RuntimeException("Property 'merger.workDirs' not set");
        }
        fromDirs = dirs.split(",");
        tileMap = new HashMap<Integer, Tile>();
        // Opened in init so that run has a target for every directory's shared ways.
        sharedOut = openWayFile(-1);
    }

    @Override
    public void run() {
        for (String dirName : fromDirs) {
            File dir = new File(dirName.trim());
            // listFiles returns null when the path cannot be listed as a directory; that case, no
            // match and several matches all fail the check below.
            File[] tileFiles = dir.listFiles((d, name) -> name.endsWith("_tiles.2po"));
            if (null == tileFiles || tileFiles.length != 1) {
                throw new RuntimeException("Expected one *_tiles.2po in " + dir.getAbsolutePath());
            }
            String name = tileFiles[0].getName();
            TileManager from = new TileManager(config);
            from.setWorkDir(dir);
            // Example: "osm_tiles.2po" gives the prefix "osm", so the source tile file is read
            // under that name.
            from.setPrefix(name.substring(0, name.length() - "_tiles.2po".length()));
            from.readFromFile();
            log.info("Merging " + from.getTiles().size() + " tiles from " + dir);

            for (Tile fromTile : from.getTiles()) {
                Tile tile = tileMap.get(fromTile.getId());
                if (null == tile) {
                    // The first directory with this id creates the output file; later directories
                    // append to the same stream.
                    tile = new Tile(fromTile.getId());
                    tile.setOutStreamDisk(openWayFile(tile.getId()));
                    tileMap.put(tile.getId(), tile);
                }
                copyWays(new File(dir, TileManager.TILED_WAYS_FILENAME(tile.getId())), tile);
            }
            // The shared ways of every directory go into the single sharedOut.
            copyWays(new File(dir, TileManager.TILED_WAYS_FILENAME(-1)), null);
        }
    }

    @Override
    public void close() {
        sharedOut.close();
        for (Tile tile : tileMap.values()) {
            tile.getOutStreamDisk().close();
            log.info(tile.toString());
        }
        log.info(Utils.DF(nShared) + " shared ways");
        TileManager tileManager = new TileManager(config);
        // This TileManager is built from the current config, so tile size and buffer come from
        // this run's tileSize, not from the source files.
        tileManager.setTiles(tileMap.values());
        tileManager.setNumberOfSharedWays(nShared);
        tileManager.setNumberOfSharedWaysNodes(nSharedNodes);
        tileManager.writeToFile();
    }

    /** Appends the ways of the file to the tile's file, to the shared file when tile is null. */
    private void copyWays(File file, Tile tile) {
        InStream in = new InStreamAdapterBuffered(file);
        if (VarTypeDesk.typeIdOf(Way.class) != in.readByte()) {
            in.close();
            throw new RuntimeException("Wrong way file " + file.getAbsolutePath());
        }
        Way way = new Way();
        while (!in.isEof()) {
            way.readFromStream(in);
            Node[] nodes = way.getNodes();
            if (null == tile) {
                way.writeToStream(sharedOut);
                nShared++;
                nSharedNodes += nodes.length;
            } else {
                way.writeToStream(tile.getOutStreamDisk());
                tile.incTiledWaysCounter();
                tile.incTiledWaysNodesCounter(nodes.length);
                // Counts one node per occurrence in each way, so a node used by two ways is
                // counted twice.
                for (Node node : nodes) {
                    tile.incNodeCounter(node.isLatLonOnly());
                }
            }
        }
        in.close();
    }

    private OutStreamDisk openWayFile(int tileId) {
        OutStreamDisk out = new OutStreamDisk(new File(workDir, TileManager.TILED_WAYS_FILENAME(tileId)));
        out.writeByte(VarTypeDesk.typeIdOf(Way.class));
        return out;
    }
}
