/*
 * Runs a small OSM XML fixture through the tiler and then the Joiner, and checks which ways end up
 * in the jw_ output files under different join filters. Each test calls tile first, because join
 * builds its Config over the same temporary work dir and reads back what the tiler left there. The
 * join helper parses every jw_ file into a map keyed by way id, so assertions compare against
 * sorted id lists. writePoiBean builds a PoiExtension bean file by hand, which the proximity and
 * POI filters load through a loadbean argument. The last test splits ways into extract dirs with
 * the extractor filter and joins them again with the Merger.
 */
package de.cm.osm2po.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.cm.osm2po.routing.GraphFixture.config;
import static de.cm.osm2po.routing.GraphFixture.process;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarByteArray;
import de.cm.osm2po.primitives.VarIntArray;
import de.cm.osm2po.primitives.VarKeyVal;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.GraphFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JoinerTest {

    /**
     * Nodes 1 to 4 form a small square, node 5 lies just outside it, node 6 lies at latitude 50.95
     * near the northern edge of its one-degree tile, and node 7 is a tagged POI. Way 13 has no
     * highway tag but is a member of bicycle route 21, way 16 is a building, and way 17 points at
     * node 99, which does not exist.
     */
    private static final String OSM = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
            + " <node id='1' lat='50.50' lon='9.50'/>\n <node id='2' lat='50.52' lon='9.50'/>\n"
            + " <node id='3' lat='50.52' lon='9.54'/>\n <node id='4' lat='50.50' lon='9.54'/>\n"
            + " <node id='5' lat='50.54' lon='9.56'/>\n <node id='6' lat='50.95' lon='9.56'/>\n"
            + " <node id='7' lat='50.51' lon='9.52'><tag k='amenity' v='fuel'/><tag k='name' v='Tank'/></node>\n"
            + " <way id='11'><nd ref='1'/><nd ref='2'/><tag k='highway' v='primary'/><tag k='name' v='Hauptstraße'/></way>\n"
            + " <way id='12'><nd ref='2'/><nd ref='3'/><tag k='highway' v='residential'/><tag k='oneway' v='yes'/></way>\n"
            + " <way id='13'><nd ref='3'/><nd ref='4'/><tag k='surface' v='gravel'/></way>\n"
            + " <way id='14'><nd ref='4'/><nd ref='5'/><tag k='highway' v='service'/></way>\n"
            + " <way id='15'><nd ref='5'/><nd ref='6'/><tag k='highway' v='secondary'/></way>\n"
            + " <way id='16'><nd ref='1'/><nd ref='4'/><tag k='building' v='yes'/></way>\n"
            + " <way id='17'><nd ref='5'/><nd ref='99'/><tag k='highway' v='residential'/></way>\n"
            + " <relation id='21'><member type='way' ref='13' role=''/>"
            + "<tag k='type' v='route'/><tag k='route' v='bicycle'/><tag k='name' v='Radweg'/></relation>\n"
            + "</osm>\n";

    /**
     * Package prefix that the tests join with a simple class name to form joinFilter.class values.
     */
    private static final String FILTERS = "de.cm.osm2po.converter.joiner.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void tile(String... args) {
        // Writes the OSM fixture into the temp root and tiles it with the given arguments, which
        // are key=value pairs such as tileSize.
        GraphFixture.tile(tmp.getRoot(), OSM, args);
    }

    /** Joins the work dir with the args, returns the ways of all its jw_ files by id. */
    private Map<Long, Way> join(String... args) {
        Config config = config(tmp.getRoot(), args);
        process(new Joiner(), config);
        return ways(tmp.getRoot());
    }

    private static Map<Long, Way> ways(File dir) {
        // A TreeMap keeps the keys in ascending id order, so keySet can be compared directly with
        // a sorted list. If two files hold the same id, the later file's way replaces the earlier
        // one.
        Map<Long, Way> ways = new TreeMap<Long, Way>();
        for (File file : dir.listFiles((d, name) -> name.startsWith("jw_"))) {
            for (Way way : read(file)) {
                ways.put(way.getId(), way);
            }
        }
        return ways;
    }

    private static List<Way> read(File file) {
        List<Way> ways = new ArrayList<Way>();
        InStream in = new InStreamDisk(file);
        // Every jw_ file starts with one type-id byte for Way, followed by Way records up to EOF.
        // A file with any other leading byte fails the test here.
        assertEquals(VarTypeDesk.typeIdOf(Way.class), in.readByte());
        while (!in.isEof()) {
            ways.add(new Way().readFromStream(in));
        }
        in.close();
        return ways;
    }

    @Test
    public void defaultJoinFilterSplitsTilesAndKeepsRouteMembers() throws Exception {
        // Uses one-degree tiles with a 0.1-degree buffer, so ways near a tile edge become shared.
        tile("tileSize=1x1,0.1");
        Config config = config(tmp.getRoot());
        // Counts warnings before the join so the assertion checks a delta of exactly one, caused
        // by way 17 with its missing node 99.
        long warnings = config.getLog().getCounters()[Log.LEVEL_WARN];
        process(new Joiner(), config);
        assertEquals(warnings + 1, config.getLog().getCounters()[Log.LEVEL_WARN]); // way 17 unresolved

        // Ways 11 to 14 lie inside tile N050E009. Way 15 goes to the shared file because node 6,
        // at latitude 50.95, is within 0.1 of the next tile north. Ways 16 and 17 appear in
        // neither file.
        assertEquals(Arrays.asList(11L, 12L, 13L, 14L), ids(read(new File(tmp.getRoot(), "jw_N050E009.2po"))));
        assertEquals(Arrays.asList(15L), ids(read(new File(tmp.getRoot(), "jw_shared.2po")))); // node 6 in buffer
        Map<Long, Way> ways = ways(tmp.getRoot());
        Way route = ways.get(13L); // no highway tag, kept by its route relation
        assertEquals("Radweg", route.getName().toString());
        // With no highway tag and no filter settings, the route member gets a speed of 30 from the
        // default join filter.
        assertEquals(30, route.getKmh());
        assertTrue(route.isRouteMember());
        assertEquals("Hauptstraße", ways.get(11L).getName().toString());
        // getNodes returns the resolved nodes in way order, so index 1 of way 11 is node 2.
        assertEquals(2, ways.get(11L).getNodes()[1].getId());

        // The tiler state reread from disk counts way 15 as the single shared way with its two
        // nodes, 5 and 6. The four other ways are counted in the tiles.
        TileManager tm = new TileManager(config).readFromFile();
        assertEquals(1, tm.getNumberOfSharedWays());
        assertEquals(2, tm.getNumberOfSharedWaysNodes());
        assertEquals(4, tm.getTiles().stream().mapToLong(t -> t.getNumberOfWays()).sum());

        // Joins again with route clazz 41, default speed 12 and a box from 50.49,9.49 to
        // 50.53,9.55. Way 15 is gone because both its nodes lie outside the box. Way 14 stays even
        // though only its node 4 is inside. The route way 13 now gets speed 12.
        ways = join("joinFilter.routeWayClazzes=41", "joinFilter.defaultSpeed=12",
                "joinFilter.boundings=50.49,9.49,50.53,9.55");
        assertEquals(Arrays.asList(11L, 13L, 14L), new ArrayList<Long>(ways.keySet()));
        assertEquals(12, ways.get(13L).getKmh());
    }

    private static List<Long> ids(List<Way> ways) {
        List<Long> ids = new ArrayList<Long>();
        for (Way way : ways) {
            ids.add(way.getId());
        }
        return ids;
    }

    @Test
    public void clazzValidAndFlowFiltersWithPoiBean() throws Exception {
        tile();
        // With clazzes 15 and 41, only the primary way 11 and the residential way 12 pass. The
        // parsed list tolerates the space after the comma.
        assertEquals(Arrays.asList(11L, 12L), new ArrayList<Long>(join("joinFilter.class=" + FILTERS
                + "ClazzJoinFilter", "joinFilter.clazzes=15, 41").keySet()));
        // The valid-way filter keeps the four highway-tagged, resolved ways. It drops way 13,
        // which has no highway tag, and the building way 16.
        assertEquals(Arrays.asList(11L, 12L, 14L, 15L), new ArrayList<Long>(join("joinFilter.class=" + FILTERS
                + "ValidWayJoinFilter").keySet()));
        // valid ways, then only those with a node within 0.5 km of a POI of clazz 1
        Map<Long, Way> ways = join("joinFilter.class=" + FILTERS + "FlowJoinFilter", "joinFilter.filters=a, b",
                "a.joinFilter.class=" + FILTERS + "ValidWayJoinFilter", "a.joinFilter.reaction=NEXT|FALSE",
                "b.joinFilter.class=" + FILTERS + "ProximityJoinFilter", "b.joinFilter.poiBean=pois",
                "b.joinFilter.poiDistance=0.5", "b.joinFilter.poiClazzes=1",
                "joinFilter.loadbean.pois=" + writePoiBean());
        // POI 100 is about 0.13 km from node 1 (0.001 degrees north, roughly 0.11 km, and 0.001
        // degrees east, roughly 0.07 km), so way 11 passes filter b. POI 101 has clazz 2, which is
        // outside poiClazzes=1.
        assertEquals(Arrays.asList(11L), new ArrayList<Long>(ways.keySet()));
    }

    @Test
    public void poiJoinFilterJoinsEachPoiToItsNearestWayNode() throws Exception {
        tile();
        Map<Long, Way> ways = join("joinFilter.class=" + FILTERS + "FlowJoinFilter", "joinFilter.filters=p",
                "p.joinFilter.class=" + FILTERS + "PoiJoinFilter", "p.joinFilter.poiBean=pois",
                "p.joinFilter.poiClazzes=1,2", "joinFilter.loadbean.pois=" + writePoiBean());
        // Ways 11 to 16 are returned. Way 17 is missing because its node 99 cannot be resolved.
        assertEquals(6, ways.size()); // PoiJoinFilter accepts every resolved way
        String xml = new String(Files.readAllBytes(new File(tmp.getRoot(), "test_poi.osm").toPath()),
                StandardCharsets.UTF_8);
        // The text between two consecutive nd elements in the written XML. Each contains check
        // below therefore matches a two-node link from a way node to a POI: node 1 to POI 100, and
        // node 6 to POI 101.
        String nd = "\"/>\n    <nd ref=\"";
        assertTrue(xml, xml.contains("<nd ref=\"1" + nd + "100\"/>"));
        assertTrue(xml, xml.contains("<nd ref=\"6" + nd + "101\"/>"));
        assertTrue(xml, xml.contains("<tag k=\"name\" v=\"Kiosk\"/>"));
    }

    @Test
    public void extractorWritesExtractsThatMergerJoins() throws Exception {
        tile("tileSize=1x1,0.1");
        File ex1 = new File(tmp.getRoot(), "ex1");
        File ex2 = new File(tmp.getRoot(), "ex2");
        String extractor = "joinFilter.class=" + FILTERS + "ExtractorJoinFilter";
        // Moves the clazz 15 and 41 ways (11 and 12) into ex1, shifting way ids by 100 and node
        // ids by 1000. The remaining ways, from 13 to 16, stay in the main work dir.
        Map<Long, Way> rest = join(extractor, "joinFilter.workDir=" + ex1, "joinFilter.clazzes=15,41",
                "joinFilter.nodeIdOffset=1000", "joinFilter.wayIdOffset=100");
        assertEquals(Arrays.asList(13L, 14L, 15L, 16L), new ArrayList<Long>(rest.keySet()));
        // A second extraction with clazz 21 moves way 15 into ex2. The merge below shows that way
        // 15 ends up there.
        join(extractor, "joinFilter.workDir=" + ex2, "joinFilter.clazzes=21");

        Map<Long, Way> extract = ways(ex1);
        assertEquals(Arrays.asList(111L, 112L), new ArrayList<Long>(extract.keySet()));
        // Way 112 is way 12, whose first node is node 2, so it now has node id 2 + 1000 = 1002.
        assertEquals(1002, extract.get(112L).getNodes()[0].getId());

        File merged = new File(tmp.getRoot(), "merged");
        // The work dirs are a comma-separated list, and the spaces around the comma are tolerated.
        Config config = config(merged, "merger.workDirs=" + ex1 + " , " + ex2);
        process(new Merger(), config);
        // The merged dir holds both extracts. Way 15 is still shared, and the two extracted ways
        // end up in the single tile.
        assertEquals(Arrays.asList(15L, 111L, 112L), new ArrayList<Long>(ways(merged).keySet()));
        assertEquals(Arrays.asList(15L), ids(read(new File(merged, "jw_shared.2po"))));
        TileManager tm = new TileManager(config).readFromFile();
        assertEquals(1, tm.getNumberOfSharedWays());
        assertEquals(1, tm.getTiles().size());
        assertEquals(2, tm.getTiles().get(0).getNumberOfWays());
    }

    /**
     * A PoiExtension bean file, by the layout of PoiExtension, IndexRaw and Dictionary:
     * POI 100 "Tank" (clazz 1) near node 1, POI 101 "Kiosk" (clazz 2) 2.8 km east of node 6.
     */
    private String writePoiBean() throws Exception {
        // The same zone size is written into the header and used to compute the zone ids of the
        // POIs, so a lookup by zone finds them.
        byte zoneSize = 10;
        OsmNode[] pois = {new OsmNode().set(100, 50.501, 9.501), new OsmNode().set(101, 50.95, 9.6)};
        // The byte passed to setTags is the POI clazz: 1 for Tank and 2 for Kiosk, which the
        // filters match against their poiClazzes setting.
        pois[0].setTags((byte) 1, 0, new VarString("Tank"));
        pois[1].setTags((byte) 2, 0, new VarString("Kiosk"));
        // The ids bag maps each POI id to its record index, and the zones bag maps each zone id to
        // the record indexes inside it.
        LongIntBag ids = new LongIntBag();
        IntIntBag zones = new IntIntBag();
        for (int i = 0; i < pois.length; i++) {
            ids.add(pois[i].getId(), i);
            zones.add(ZoneUtils.createZoneId(pois[i].getLat(), pois[i].getLon(), zoneSize), i);
        }
        byte[] pre = bytes(new VarByteArray(new byte[] {1, 2}), ids, zones);
        byte[] index = indexRaw(pois);
        // Dictionary records map a lowercase name to the indexes of the POIs that carry it, for
        // example "tank" to POI index 0.
        byte[] dic = indexRaw(new VarKeyVal<VarString, VarIntArray>(new VarString("kiosk"), new VarIntArray(new int[] {1})),
                new VarKeyVal<VarString, VarIntArray>(new VarString("tank"), new VarIntArray(new int[] {0})));

        File file = tmp.newFile("pois.2po");
        OutStreamDisk out = new OutStreamDisk(file);
        // Header layout: the type-id byte, an int 1, the zone size byte, and three longs pointing
        // to the start of the index, the start of the dictionary, and the end of the file.
        out.writeByte(VarTypeDesk.typeIdOf(PoiExtension.class));
        out.writeInt(1);
        out.writeByte(zoneSize);
        // Offsets count from after the leading type byte: 4 bytes for the int, 1 for the zone
        // size, 24 for the three pointers, then the pre section. If pre were 40 bytes long, for
        // example, the index would start at 69.
        long ptrIndex = 4 + 1 + 3 * 8 + pre.length;
        out.writeLong(ptrIndex);
        out.writeLong(ptrIndex + index.length);
        out.writeLong(ptrIndex + index.length + dic.length);
        out.writeBytes(pre);
        out.writeBytes(index);
        out.writeBytes(dic);
        out.close();
        return file.getPath();
    }

    private static byte[] bytes(Var<?>... vars) {
        RandomAccessMemory ra = new RandomAccessMemory();
        for (Var<?> var : vars) {
            var.writeToStream(ra);
        }
        return drain(ra);
    }

    private static byte[] drain(RandomAccessMemory ra) {
        // Reads whatever the memory stream holds into a 64 KiB buffer and trims it to the count
        // actually read, so each call handles at most 0x10000 bytes.
        byte[] buf = new byte[0x10000];
        return Arrays.copyOf(buf, ra.readBytes(buf));
    }

    /** IndexRaw: int n, n long offsets from its start, the records. */
    private static byte[] indexRaw(Var<?>... records) {
        RandomAccessMemory ra = new RandomAccessMemory();
        ra.writeInt(records.length);
        // Offsets are measured from the start of the block, so the first record follows the int
        // count and the n longs. With two records of 6 and 9 bytes, the offsets are 20 and 26.
        long offset = 4 + 8L * records.length;
        for (Var<?> record : records) {
            ra.writeLong(offset);
            offset += bytes(record).length;
        }
        for (Var<?> record : records) {
            ra.writeBytes(bytes(record));
        }
        return drain(ra);
    }
}
