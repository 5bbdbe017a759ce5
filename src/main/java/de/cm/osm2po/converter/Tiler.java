/*
 * Receives each parsed object and writes it into the raw work files. The resolver is used as a
 * stateful sequence: onTags, onTag for each tag, onTagsComplete, and then its getters are read for
 * that object, before the next object starts a new sequence. Node streams per tile are opened
 * lazily on the first node of a tile and kept in tiles until close. close also closes the raw
 * files and the resolver, then writes the tile file with the counters. open must precede every
 * callback, and close comes last.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.parser.OsmParserHandler;
import de.cm.osm2po.converter.tiler.DefaultWayTagResolver;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.converter.tiler.WayTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The default {@link OsmParserHandler} (cmd t): resolves tags through the WayTagResolver
 * ({@code wayTagResolver.class}) and writes into the work dir: every node into
 * {@code tn_<TILENAME>.2po} of each tile within the buffer, ways into {@code tw_raw.2po},
 * relations into {@code tr_raw.2po} (each file: type byte, then records), and the
 * {@link TileManager} file. Ways the resolver finds not valid are written flagged invalid;
 * oneway=-1 ways are stored reversed as oneway 1. Relations: type=route gives clazz 0x90,
 * with a name 0x91; every other relation is invalid.
 */
public class Tiler implements OsmParserHandler {

    private Log log;
    private File workDir;
    private TileManager tileManager;
    private WayTagResolver resolver;
    /**
     * Tile id to the Tile created on the first node that falls in it; each Tile holds its open
     * node stream.
     */
    private Map<Integer, Tile> tiles = new HashMap<Integer, Tile>();
    private OutStreamDisk waysOut;
    private OutStreamDisk relationsOut;
    private long nWays;
    private long nRelations;

    @Override
    public void open(Config config) {
        log = config.getLog();
        workDir = config.getWorkDir();
        tileManager = new TileManager(config);
        String resolverClass = config.getProperty("wayTagResolver.class", DefaultWayTagResolver.class.getName());
        try {
            resolver = (WayTagResolver) Config.loadClass(resolverClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        resolver.open(config);
        waysOut = openFile("tw_raw.2po", OsmWay.class);
        relationsOut = openFile("tr_raw.2po", OsmRelation.class);
    }

    private OutStreamDisk openFile(String fileName, Class<? extends Var<?>> type) {
        OutStreamDisk out = new OutStreamDisk(new File(workDir, fileName));
        out.writeByte(VarTypeDesk.typeIdOf(type));
        return out;
    }

    private VarString resolve(long id, Map<String, String> tags) {
        resolver.onTags(id);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            resolver.onTag(tag.getKey(), tag.getValue());
        }
        // Signals the end of the tags; only after this are the getters read for this object.
        resolver.onTagsComplete();
        String name = resolver.getName();
        // A null name stays null, so onWay leaves the way's name unset.
        return null == name ? null : new VarString(name);
    }

    /** Node tags go through the resolver too: its clazz, flags and name become the node's. */
    @Override
    public void onNode(OsmNode node, Map<String, String> tags) {
        // Nodes without tags skip the resolver and get no tags set.
        if (!tags.isEmpty()) {
            VarString name = resolve(node.getId(), tags);
            node.setTags(resolver.getClazz(), resolver.getFlags(), name);
        }
        // Within the buffer a node belongs to several tiles. For example, with tileSize 1x1,0.1 a
        // node 0.05 degrees from a tile edge is also written to the neighbouring tile.
        int[] tileIds = Tile.getTileIds(node.getLat(), node.getLon(), tileManager.getTileSizeY(),
                tileManager.getTileSizeX(), tileManager.getTileBuffer(), true);
        for (int tileId : tileIds) {
            Tile tile = tiles.get(tileId);
            if (null == tile) {
                tile = new Tile(tileId);
                tile.setOutStreamDisk(openFile(TileManager.TILED_NODES_FILENAME(tileId), OsmNode.class));
                tiles.put(tileId, tile);
            }
            node.writeToStream(tile.getOutStreamDisk());
            // Counted per tile, so a node written to two tiles counts in both.
            tile.incNodeCounter(node.isLatLonOnly());
        }
    }

    @Override
    public void onWay(OsmWay way, Map<String, String> tags) {
        // Every way goes through the resolver, even one without tags.
        VarString name = resolve(way.getId(), tags);
        if (name != null) {
            way.setName(name);
        }
        way.setClazz(resolver.getClazz());
        way.setFlags(resolver.getFlags());
        way.setKmh(resolver.getSpeedInKmh());
        int oneway = resolver.getOneWayType();
        // Reversing the refs makes the stored direction match oneway 1: refs a,b,c with oneway -1
        // become c,b,a with oneway 1.
        if (-1 == oneway) {
            way.reverse();
            oneway = 1;
        }
        way.setOneway((byte) oneway);
        // The three resolver booleans are ORed together as bits into a single byte.
        way.setInternFlags((byte) ((resolver.isRoundabout() ? OsmWay.INTERN_ROUNDABOUT : 0)
                | (resolver.isPolygon() ? OsmWay.INTERN_POLYGON : 0)
                | (resolver.isRail() ? OsmWay.INTERN_RAIL : 0)));
        // A way with fewer than 2 refs is invalid even if the resolver accepts it. It is still
        // written, so it stays in the file order and in nWays.
        way.setInvalid(!resolver.isValid() || way.getRefsSize() < 2);
        way.writeToStream(waysOut);
        nWays++;
    }

    @Override
    public void onRelation(OsmRelation relation, Map<String, String> tags) {
        if ("route".equals(tags.get("type"))) {
            String name = tags.get("name");
            // 0x90 when the route has no name, 0x91 when it has one.
            relation.setClazz((byte) (null == name ? 0x90 : 0x91));
            relation.setName(null == name ? null : new VarString(name));
        } else {
            // Non-route relations are still written, flagged invalid; Joiner's collectMemberships
            // skips them.
            relation.setInvalid(true);
        }
        relation.writeToStream(relationsOut);
        nRelations++;
    }

    @Override
    public void close() {
        for (Tile tile : tiles.values()) {
            tile.getOutStreamDisk().close();
        }
        waysOut.close();
        relationsOut.close();
        resolver.close();
        // The TileManager was built from the config in open, so tile size and buffer come from
        // tileSize; the tile list is taken from the map only now.
        tileManager.setTiles(tiles.values());
        tileManager.setNumberOfWays(nWays);
        tileManager.setNumberOfRelations(nRelations);
        tileManager.writeToFile();
        log.info(Utils.DF(tiles.size()) + " tiles, " + Utils.DF(nWays) + " ways, "
                + Utils.DF(nRelations) + " relations written");
    }
}
