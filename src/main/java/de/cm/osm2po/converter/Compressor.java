/*
 * Shrinks the raw relation and way files in the work directory to the elements still needed, then
 * has the tile manager do the same for nodes. Relations go first: valid ones are kept, and their
 * node and way members are added to the node and way id sets. Ways are then kept if valid or
 * referenced by a kept relation, and their node refs join the node set. Each raw file is rewritten
 * through a temp file holding only ids from its set, and the resulting counts are stored in the
 * tile manager before it is written back. The relation pass must run first because it fills the
 * way set that collectWays reads.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmObject;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapterBuffered;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;

public class Compressor implements Processor {

    private TileManager tileManager;
    private Log log;
    private File workDir;

    // Memory - intensive collections
    private LongArray relationIdSet;
    /**
     * First holds way ids referenced by relations; collectWays then replaces it with the ids of
     * every way to keep.
     */
    private LongArray wayIdSet;
    /**
     * Grows across both passes with nodes referenced by relations and by kept ways.
     */
    private LongArray nodeIdSet;

    public void init(Config config) {
        try {
            log = config.getLog();
            workDir = config.getWorkDir();
            // The tile manager state comes from an earlier step and is read from the work
            // directory.
            tileManager = new TileManager(config).readFromFile();
            relationIdSet = new LongArray();
            wayIdSet = new LongArray();
            nodeIdSet = new LongArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void run() {
        // Collect and compress relations
        File relationsFile = new File(workDir, "tr_raw.2po");
        collectRelations(relationsFile);
        long nR = compress(relationsFile, relationIdSet);
        tileManager.setNumberOfRelations(nR);
        // Each set is cleared right after use to free memory before the next pass.
        relationIdSet.clear();

        // Collect and compress ways
        File waysFile = new File(workDir, "tw_raw.2po");
        collectWays(waysFile);
        long nW = compress(waysFile, wayIdSet);
        tileManager.setNumberOfWays(nW);
        wayIdSet.clear();

        // Collect and compress vertices (tile at a time)
        tileManager.compressTiles(nodeIdSet);
        nodeIdSet.clear();

        // Save the Tilemanager for further processing steps
        tileManager.writeToFile();
    }

    public void close() {
        // NOP
    }

    private void collectWays(File file) {
        System.gc();
        log.info("Collecting Ways from " + file.getName() + " - " + Utils.MB());

        LongArray newWayIdSet = new LongArray();
        InStream inStream = new InStreamAdapterBuffered(file);
        byte varType = inStream.readByte();
        if (VarTypeDesk.typeIdOf(OsmWay.class) != varType) {
            throw new RuntimeException("Unexpected VarType " + varType + " in " + file.getAbsolutePath());
        }

        long n = 0;
        long nWays = tileManager.getNumberOfWays();
        OsmWay osmWay = new OsmWay();

        while (!inStream.isEof()) {
            osmWay.readFromStream(inStream);
            // An invalid way is still kept when a kept relation refers to it; wayIdSet at this
            // point holds those references, already shrunk to a set by collectRelations.
            if (!osmWay.isInvalid() || wayIdSet.contains(osmWay.getId())) {
                newWayIdSet.push(osmWay.getId());
                int nRefs = osmWay.getRefsSize();
                for (int i=0; i<nRefs; i++) {
                    nodeIdSet.push(osmWay.getRef(i));
                }
            }

            // Progress is logged every 500,000 ways.
            if (++n % 500_000 == 0) {
                log.progress(Utils.DF(n) + " of " + Utils.DF(nWays) + " ways processed - " + Utils.MB());
            }
        }

        log.info(Utils.DF(n) + " of " + Utils.DF(nWays) + " ways processed - " + Utils.MB());
        inStream.close();

        wayIdSet.clear();
        // The old set of relation references is dropped; from here on wayIdSet holds the kept ways
        // that compress filters by.
        wayIdSet = newWayIdSet;
        log.progress("Building set of ways");
        wayIdSet.shrinkToSet();

        log.progress("Building set of nodes (Takes a while)");
        // Shrinks nodes from both relations and ways, so duplicates pushed by both passes collapse
        // here.
        nodeIdSet.shrinkToSet();
    }

    private void collectRelations(File file) {
        System.gc();
        log.info("Collecting relations from " + file.getName() + " - " + Utils.MB());
        InStream inStream = new InStreamAdapterBuffered(file);
        byte varType = inStream.readByte();
        if (VarTypeDesk.typeIdOf(OsmRelation.class) != varType) {
            throw new RuntimeException("Unexpected VarType " + varType + " in " + file.getAbsolutePath());
        }

        long n = 0;
        long nRels = tileManager.getNumberOfRelations();
        OsmRelation osmRelation = new OsmRelation();

        while (!inStream.isEof()) {
            osmRelation.readFromStream(inStream);
            if (!osmRelation.isInvalid()) {
                relationIdSet.push(osmRelation.getId());
                for (OsmRelation.Member member : osmRelation.getMembers()) {
                    long idRef = member.getRef();
                    // Only member types 1 and 2 are collected, so members of other types keep
                    // nothing alive.
                    switch (member.getType()) {
                        case 1: // node
                            nodeIdSet.push(idRef);
                            break;
                        case 2: // way
                            wayIdSet.push(idRef);
                            break;
                        default:
                            // Other member types are ignored
                            break;
                    }
                }
            }

            if (++n % 500_000 == 0) {
                log.progress(Utils.DF(n) + " of " + Utils.DF(nRels) + " relations processed - " + Utils.MB());
            }
        }
        log.info(Utils.DF(n) + " of " + Utils.DF(nRels) + " relations processed - " + Utils.MB());
        inStream.close();

        log.progress("Building set of relations");
        // All three sets are shrunk before the way pass queries wayIdSet with contains.
        relationIdSet.shrinkToSet();

        log.progress("Building set of ways");
        wayIdSet.shrinkToSet();

        log.progress("Building set of nodes");
        nodeIdSet.shrinkToSet();
    }

    /**
     * Copies the type byte, then every element whose id is in idFilterSet, into a temp file that
     * replaces the original; e.g. 1,000 elements read with 700 ids in the set leaves 700 in the
     * file and returns 700.
     */
    private long compress(File osm2poFile, LongArray idFilterSet) {
        File dir = osm2poFile.getParentFile();
        File tmpFile = new File(dir, osm2poFile.getName() + ".tmp");

        InStream inStream = new InStreamDisk(osm2poFile);
        OutStream outStream = new OutStreamDisk(tmpFile);

        byte typeId = inStream.readByte();
        outStream.writeByte(typeId);

        // One instance is created for the file's type and reused for every element read.
        Var<?> var = VarTypeDesk.newInstanceOf(typeId);
        long nRead = 0;
        long nWritten = 0;
        while (!inStream.isEof()) {
            var.readFromStream(inStream);
            nRead++;

            // The cast relies on the file's type being an OsmObject, which holds for the relation
            // and way files passed in by run.
            if (idFilterSet.contains(((OsmObject) var).getId())) {
                var.writeToStream(outStream);
                nWritten++;
            }

            if (nRead % 500_000 == 0) {
                log.progress(osm2poFile.getName() + " compressed from " + Utils.DF(nRead) + " to " + Utils.DF(nWritten) + " elements");
            }
        }

        inStream.close();
        outStream.close();

        // The original is deleted before the rename so the temp file can take its name.
        osm2poFile.delete();
        tmpFile.renameTo(osm2poFile);

        log.info(osm2poFile.getName() + " compressed from " + Utils.DF(nRead) + " to " + Utils.DF(nWritten) + " elements");

        return nWritten;
    }
}
