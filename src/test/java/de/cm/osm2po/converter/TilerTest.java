/*
 * Tiles a small OSM XML fixture and reads the raw tw_, tr_ and tn_ files back through their Var
 * types. The tests check how tags are resolved into clazz, speed, flags and oneway, how nodes are
 * spread over tiles within a buffer, and which inputs make tiling throw. Other tests run the
 * Compressor over the tiled output and capture what Debug prints for a work file. Each test starts
 * from a fresh temporary folder, and tiling is the first step of every test.
 */
package de.cm.osm2po.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.misc.Debug;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.GraphFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TilerTest {

    /**
     * Nodes 1 to 4 sit 0.01 degrees around the corner at 50/9, so they touch four one-degree
     * tiles. Node 7 carries an escaped ampersand in its name, and node 8 is untagged. Way 13 is
     * reversed by oneway=-1, and way 14 is a closed roundabout. Way 15 has no highway tag but
     * belongs to a bicycle route, and way 16 is a building inside a multipolygon.
     */
    private static final String OSM = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
            + " <node id='1' lat='49.99' lon='8.99'/>\n"
            + " <node id='2' lat='50.01' lon='8.99'/>\n"
            + " <node id='3' lat='50.01' lon='9.01'/>\n"
            + " <node id='4' lat='49.99' lon='9.01'/>\n"
            + " <node id='5' lat='50.5' lon='9.5'/>\n"
            + " <node id='6' lat='50.6' lon='9.6'/>\n"
            + " <node id='7' lat='50.02' lon='9.02'><tag k='amenity' v='fuel'/><tag k='name' v='Tank &amp; Rast'/></node>\n"
            + " <node id='8' lat='50.03' lon='9.03'/>\n"
            + " <way id='11'><nd ref='1'/><nd ref='2'/><tag k='highway' v='primary'/>"
            + "<tag k='name' v='Hauptstraße'/><tag k='maxspeed' v='50'/></way>\n"
            + " <way id='12'><nd ref='2'/><nd ref='3'/><tag k='highway' v='residential'/><tag k='oneway' v='yes'/></way>\n"
            + " <way id='13'><nd ref='3'/><nd ref='4'/><tag k='highway' v='residential'/><tag k='oneway' v='-1'/></way>\n"
            + " <way id='14'><nd ref='4'/><nd ref='5'/><nd ref='6'/><nd ref='4'/>"
            + "<tag k='highway' v='tertiary'/><tag k='junction' v='roundabout'/></way>\n"
            + " <way id='15'><nd ref='5'/><nd ref='6'/><tag k='name' v='Feldweg'/></way>\n"
            + " <way id='16'><nd ref='7'/><nd ref='8'/><tag k='building' v='yes'/></way>\n"
            + " <relation id='21'><member type='way' ref='15' role=''/><member type='node' ref='7' role='stop'/>"
            + "<tag k='type' v='route'/><tag k='route' v='bicycle'/><tag k='name' v='Radweg'/></relation>\n"
            + " <relation id='22'><member type='way' ref='16' role='outer'/><tag k='type' v='multipolygon'/></relation>\n"
            + "</osm>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Config tile(String... args) {
        return GraphFixture.tile(tmp.getRoot(), OSM, args);
    }

    private <T extends Var<?>> List<T> read(String fileName, Class<T> type) throws Exception {
        List<T> list = new ArrayList<T>();
        InStream in = new InStreamDisk(new File(tmp.getRoot(), fileName));
        // Every raw file starts with the type-id byte of its Var class, so reading this file as
        // the wrong type fails at this check.
        assertEquals(VarTypeDesk.typeIdOf(type), in.readByte());
        while (!in.isEof()) {
            // Creates each record through its no-argument constructor, so every type read this way
            // needs one.
            T t = type.getDeclaredConstructor().newInstance();
            t.readFromStream(in);
            list.add(t);
        }
        in.close();
        return list;
    }

    private Map<Long, OsmWay> ways() throws Exception {
        Map<Long, OsmWay> ways = new HashMap<Long, OsmWay>();
        for (OsmWay way : read("tw_raw.2po", OsmWay.class)) {
            ways.put(way.getId(), way);
        }
        return ways;
    }

    @Test
    public void tilesAndResolvesTags() throws Exception {
        tile();
        // Rebuilds the tiler state that tiling saved in the work dir under the prefix test.
        TileManager tm = new TileManager(new Config(new String[] {"workDir=" + tmp.getRoot(), "prefix=test"}))
                .readFromFile();
        // Without a tileSize, a single tile holds everything.
        assertEquals(1, tm.getTiles().size());
        assertEquals(6, tm.getNumberOfWays());
        assertEquals(2, tm.getNumberOfRelations());
        // Here the nodes come back in id order, so index i holds node i + 1. Index 1 is node 2,
        // and index 6 is node 7.
        List<OsmNode> nodes = read(TileManager.TILED_NODES_FILENAME(tm.getTiles().get(0).getId()), OsmNode.class);
        assertEquals(8, nodes.size());
        assertEquals(50.01, nodes.get(1).getLat(), 0);
        assertEquals("Tank & Rast", nodes.get(6).getName().toString());
        // Only the tagged POI node stores more than its coordinates. The plain node 8 keeps just
        // its latitude and longitude.
        assertFalse(nodes.get(6).isLatLonOnly());
        assertTrue(nodes.get(7).isLatLonOnly());

        Map<Long, OsmWay> ways = ways();
        OsmWay primary = ways.get(11L);
        assertEquals("Hauptstraße", primary.getName().toString());
        assertEquals(15, primary.getClazz());
        // The speed comes from the maxspeed tag of 50.
        assertEquals(50, primary.getKmh());
        assertEquals(1, primary.getFlags()); // car
        assertFalse(primary.isInvalid());
        assertEquals(1, ways.get(12L).getOneway());
        assertEquals(7, ways.get(12L).getFlags()); // car|bike|foot
        // oneway=-1 is stored as a normal oneway with its node refs swapped, so way 13 now runs
        // from node 4 to node 3.
        OsmWay reversed = ways.get(13L);
        assertEquals(1, reversed.getOneway());
        assertEquals(4, reversed.getRef(0));
        assertEquals(3, reversed.getRef(1));
        assertEquals(2, ways.get(14L).getOneway());
        assertEquals(OsmWay.INTERN_ROUNDABOUT, ways.get(14L).getInternFlags());
        // The roundabout has no maxspeed tag, so its speed of 40 is not taken from a tag.
        assertEquals(40, ways.get(14L).getKmh());
        // Invalid ways are still written to the raw file with their resolved names. Dropping them
        // is left to the Compressor.
        assertTrue(ways.get(15L).isInvalid());
        assertTrue(ways.get(15L).getName().toString().equals("Feldweg"));
        assertTrue(ways.get(16L).isInvalid());

        List<OsmRelation> relations = read("tr_raw.2po", OsmRelation.class);
        assertEquals((byte) 0x91, relations.get(0).getClazz());
        assertEquals("Radweg", relations.get(0).getName().toString());
        // Member types distinguish the way member of relation 21 (type 2) from its node member
        // (type 1).
        assertEquals(2, relations.get(0).getMembers().get(0).getType());
        assertEquals(1, relations.get(0).getMembers().get(1).getType());
        assertTrue(relations.get(1).isInvalid());
    }

    @Test
    public void tileSizeSpreadsNodesOverTilesWithinBuffer() throws Exception {
        tile("tileSize=1x1,0.1");
        TileManager tm = new TileManager(new Config(new String[] {"workDir=" + tmp.getRoot(), "prefix=test"}))
                .readFromFile();
        // The node square straddles the corner where four one-degree tiles meet.
        assertEquals(4, tm.getTiles().size());
        assertEquals(0.1, tm.getTileBuffer(), 0);
        long nodes = 0;
        for (Tile tile : tm.getTiles()) {
            nodes += read(TileManager.TILED_NODES_FILENAME(tile.getId()), OsmNode.class).size();
            assertEquals(tile.getNumberOfNodes(),
                    read(TileManager.TILED_NODES_FILENAME(tile.getId()), OsmNode.class).size());
        }
        // Nodes 1 to 4, 7 and 8 all lie within 0.1 degrees of the 50/9 corner, so each of the four
        // tiles holds those six: 4 × 6 = 24. Nodes 5 and 6 add one copy each, for 26.
        assertEquals(4 * 6 + 2, nodes); // 5 and 6 lie in tile N050E009 only
    }

    @Test(expected = RuntimeException.class)
    public void entitiesOfADtdAreNotExpanded() throws Exception {
        // Adds a DTD that declares an entity and uses it as the street name, so tiling must fail
        // rather than expand it.
        GraphFixture.tile(tmp.getRoot(), OSM.replace("<osm ", "<!DOCTYPE osm [<!ENTITY s 'Hauptstraße'>]>\n<osm ")
                .replace("'Hauptstraße'/>", "'&s;'/>"));
    }

    @Test(expected = RuntimeException.class)
    public void tileSizeMustDivideTheGlobe() throws Exception {
        // A tile edge of 7 degrees does not divide 360 or 180 evenly, so the tiler rejects it.
        tile("tileSize=7x7");
    }

    @Test
    public void compressorDropsWhatNothingValidUses() throws Exception {
        Config config = tile();
        // Works on the files that tile just wrote. It needs init before run, and close after run.
        Compressor compressor = new Compressor();
        compressor.init(config);
        compressor.run();
        compressor.close();
        Map<Long, OsmWay> ways = ways();
        assertEquals(5, ways.size());
        assertTrue(ways.containsKey(15L)); // invalid, but in a valid route
        assertFalse(ways.containsKey(16L));
        // Only the bicycle route remains. The multipolygon relation, which is invalid, is dropped
        // together with its building way 16.
        assertEquals(1, read("tr_raw.2po", OsmRelation.class).size());
        List<OsmNode> nodes = read("tn_Z000Z000.2po", OsmNode.class);
        // The single tile's node file loses node 8, which nothing uses. Node 7 stays because it is
        // a member of the route.
        assertEquals(7, nodes.size()); // 8 dropped, 7 kept as a route member
        assertEquals(7, nodes.get(6).getId());
    }

    @Test
    public void debugPrintsEveryRecord() throws Exception {
        tile();
        PrintStream out = System.out;
        // Captures System.out in UTF-8 so the printed street name can be compared. The finally
        // block restores the original stream even if dumping throws.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            Debug.dump2poFile(new Config(new String[] {"cmd=d", new File(tmp.getRoot(), "tw_raw.2po").getPath()}));
        } finally {
            System.setOut(out);
        }
        String[] lines = bytes.toString("UTF-8").split("\n");
        // One line per way record in tw_raw.2po.
        assertEquals(6, lines.length);
        assertTrue(lines[0], lines[0].startsWith("OsmWay 11 'Hauptstraße' clazz=15"));
    }
}
