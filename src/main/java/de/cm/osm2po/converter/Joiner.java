/*
 * Resolves raw ways against the nodes of one tile at a time. init reads the tile file and creates
 * the join filter, and must come before run. run first maps way ids to relation memberships. It
 * then caches each tile's nodes and rescans the whole raw way file from its start, skipping ways
 * already joined, which are tracked by record position in a BitSet. A way is therefore joined in
 * the first tile, in list order, whose cache holds all its nodes. At the end run reports ways that
 * never resolved and rewrites the tile file with the new counters.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.joiner.DefaultJoinFilter;
import de.cm.osm2po.converter.joiner.JoinFilter;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapterBuffered;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Joins (cmd j) the raw ways of {@code tw_raw.2po} with their nodes, tile by tile: with the
 * nodes of a tile cached, each way not yet resolved whose nodes are all there becomes a
 * {@link Way} with the memberships of the valid relations of {@code tr_raw.2po} naming it.
 * The join filter ({@code joinFilter.class}, default {@link DefaultJoinFilter}) decides whether
 * it is written: into the tile's {@code jw_} file when all its nodes lie in that tile
 * exclusively, else into {@code jw_shared.2po}.
 */
public class Joiner implements Processor {

    private Log log;
    private File workDir;
    private TileManager tileManager;
    private JoinFilter joinFilter;
    /**
     * Way id to the indices of its memberships. It is sorted once after filling, and getAll
     * returns null for a way in no relation.
     */
    private LongIntBag wayRelations;
    /**
     * Indexed by the r values stored in wayRelations.
     */
    private List<Membership> memberships;

    @Override
    public void init(Config config) {
        log = config.getLog();
        workDir = config.getWorkDir();
        tileManager = new TileManager(config).readFromFile();
        String className = config.getProperty("joinFilter.class", DefaultJoinFilter.class.getName());
        try {
            joinFilter = (JoinFilter) Config.loadClass(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Could not create joinFilter.class " + className, e);
        }
        log.info("Using " + joinFilter.getClass().getSimpleName());
        // A null prefix means the filter reads its properties without a prefix.
        joinFilter.open(config, null);
    }

    @Override
    public void run() {
        collectMemberships();

        // Bit i marks the i-th record of tw_raw.2po as joined. This works because every tile
        // rereads the same file from the start in the same order.
        BitSet resolved = new BitSet();
        int nWays = 0;
        long nShared = 0;
        long nSharedNodes = 0;
        // Opened once before the tile loop and kept open across all tiles.
        OutStreamDisk sharedOut = openWayFile(-1);

        for (Tile tile : tileManager.getTiles()) {
            int tileId = tile.getId();
            File nodesFile = new File(workDir, TileManager.TILED_NODES_FILENAME(tileId));
            // All of the tile's nodes must fit in memory; otherwise the whole join aborts.
            if (!tile.cacheOsmNodes(nodesFile, log)) {
                throw new RuntimeException("Not enough memory to cache " + nodesFile.getName());
            }
            tile.resetTiledWaysCounter();
            OutStreamDisk tileOut = openWayFile(tileId);

            InStream in = openRawFile("tw_raw.2po", OsmWay.class);
            OsmWay osmWay = new OsmWay();
            // nWays is reset for each tile and counts every record, so after the last tile it
            // holds the total number of raw ways.
            for (nWays = 0; !in.isEof(); nWays++) {
                // Read before the resolved check, so the stream also moves past ways that are
                // already joined.
                osmWay.readFromStream(in);
                if (resolved.get(nWays)) {
                    continue;
                }
                // A way resolves only if every one of its refs is in this tile's cache. A node
                // within the buffer is cached by several tiles.
                Node[] nodes = resolveNodes(tile, osmWay);
                if (null == nodes) {
                    continue;
                }
                resolved.set(nWays);

                Way way = new Way(osmWay, nodes);
                int[] relations = wayRelations.getAll(way.getId());
                if (relations != null) {
                    for (int r : relations) {
                        way.addMembership(memberships.get(r));
                    }
                }

                boolean written = joinFilter.validate(way);
                // Computed even for ways that are not written, because tiledInto reports the
                // target either way.
                int intoTileId = isInTileExclusive(tileId, nodes) ? tileId : -1;
                if (written) {
                    if (intoTileId < 0) {
                        way.writeToStream(sharedOut);
                        nShared++;
                        nSharedNodes += nodes.length;
                    } else {
                        way.writeToStream(tileOut);
                        tile.incTiledWaysCounter();
                        tile.incTiledWaysNodesCounter(nodes.length);
                    }
                }
                joinFilter.tiledInto(intoTileId, written);
            }
            in.close();
            tileOut.close();
            // Frees the cache before the next tile loads, so only one tile's nodes are held at a
            // time.
            tile.clearCache();
            log.info(Utils.DF(tile.getNumberOfWays()) + " ways joined into "
                    + TileManager.TILED_WAYS_FILENAME(tileId) + " - " + Utils.MB());
        }
        sharedOut.close();
        log.info(Utils.DF(nShared) + " ways joined into " + TileManager.TILED_WAYS_FILENAME(-1));

        // Example: 1000 raw ways with 990 bits set gives 10 not joined. If there are no tiles,
        // nWays stays 0.
        int nUnresolved = nWays - resolved.cardinality();
        if (nUnresolved > 0) {
            log.warn(Utils.DF(nUnresolved) + " of " + Utils.DF(nWays) + " ways not joined (nodes missing)");
        }

        tileManager.setNumberOfSharedWays(nShared);
        tileManager.setNumberOfSharedWaysNodes(nSharedNodes);
        // Rewrites the tile file, now with the per-tile way counters and the shared counts.
        tileManager.writeToFile();
    }

    @Override
    public void close() {
        joinFilter.close();
    }

    /** Maps the way ids of the valid relations to their memberships. */
    private void collectMemberships() {
        wayRelations = new LongIntBag();
        memberships = new ArrayList<Membership>();
        InStream in = openRawFile("tr_raw.2po", OsmRelation.class);
        OsmRelation relation = new OsmRelation();
        while (!in.isEof()) {
            relation.readFromStream(in);
            // Invalid relations get no index, so r counts the valid relations only.
            if (relation.isInvalid()) {
                continue;
            }
            int r = memberships.size();
            memberships.add(new Membership(relation.getClazz(), relation.getName()));
            for (OsmRelation.Member member : relation.getMembers()) {
                // Only members of type 2 are mapped; all other members are ignored.
                if (2 == member.getType()) {
                    wayRelations.add(member.getRef(), r);
                }
            }
        }
        in.close();
        // Sorted after the last add and before any getAll in run.
        wayRelations.sort();
        log.info(Utils.DF(memberships.size()) + " relations collected");
    }

    /** The way's nodes from the tile's cache, null when one is missing. */
    private static Node[] resolveNodes(Tile tile, OsmWay osmWay) {
        int n = osmWay.getRefsSize();
        // Checks every ref first, so no Node is built for a way that cannot resolve here.
        for (int i = 0; i < n; i++) {
            if (!tile.containsNode(osmWay.getRef(i))) {
                return null;
            }
        }
        Node[] nodes = new Node[n];
        for (int i = 0; i < n; i++) {
            nodes[i] = tile.lookupNode(osmWay.getRef(i));
        }
        return nodes;
    }

    private boolean isInTileExclusive(int tileId, Node[] nodes) {
        int sizeY = tileManager.getTileSizeY();
        int sizeX = tileManager.getTileSizeX();
        double buffer = tileManager.getTileBuffer();
        for (Node node : nodes) {
            double lat = node.getLat();
            double lon = node.getLon();
            // One node that is inside another tile's buffer, or that falls in a different tile,
            // sends the whole way to the shared file.
            if (!Tile.isInTileExlusive(lat, lon, buffer, sizeY, sizeX)
                    || Tile.getTileId(lat, lon, sizeY, sizeX) != tileId) {
                return false;
            }
        }
        return true;
    }

    private InStream openRawFile(String fileName, Class<? extends Var<?>> type) {
        File file = new File(workDir, fileName);
        InStream in = new InStreamAdapterBuffered(file);
        // The first byte must be the type id of the expected Var class; otherwise the stream is
        // closed and the run aborts.
        if (VarTypeDesk.typeIdOf(type) != in.readByte()) {
            in.close();
            throw new RuntimeException("Unexpected VarType in " + file.getAbsolutePath());
        }
        return in;
    }

    private OutStreamDisk openWayFile(int tileId) {
        OutStreamDisk out = new OutStreamDisk(new File(workDir, TileManager.TILED_WAYS_FILENAME(tileId)));
        out.writeByte(VarTypeDesk.typeIdOf(Way.class));
        return out;
    }
}
