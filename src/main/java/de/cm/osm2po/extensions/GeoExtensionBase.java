/*
 * Loads and queries a serialized set of OSM objects. readFromStream reads a header with a format
 * version, zone size, section pointers, a class byte per index, an id-to-index bag and a
 * zone-to-index bag. It then connects an object index and a name dictionary to a random-access
 * body. The body is read from disk in file mode; otherwise it is copied into memory, with a
 * fallback to disk when memory runs out. connect must come before readFromStream to supply the
 * file, log and mode, and lookups then map ids, zones or names to indexes and indexes to objects.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.OsmObject;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.IndexRaw;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarByteArray;
import de.cm.osm2po.primitives.VarIntArray;
import de.cm.osm2po.primitives.VarKeyVal;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.Properties;

public abstract class GeoExtensionBase<T extends Var<?> & OsmObject> extends GraphExtension<GeoExtensionBase<T>> {

    // Serialized ...................
    private IndexRaw<T> index;
    private Dictionary<VarString> dic;
    /**
     * Maps a zone id to the indexes of the objects in that zone.
     */
    private IntIntBag objZoneBag;
    // .............................

    private File file;
    private RandomAccess ra;
    private Log log;
    /**
     * True only when both file and properties are present and the property named after the
     * concrete class plus ".fileMode" reads true.
     */
    private boolean fileMode;

    public abstract T[] findByCoordinate(double lat, double lon, ClazzFlagPredicate predicate);
    private byte zoneSize;
    private LongIntBag id2IdxBag;
    private byte[] idxClazzes;

    protected final Log getLog() {
        return log;
    }

    public final int getZoneSize() {
        return zoneSize;
    }

    @Override
    public final void connect(File file, long offset, Log log, Properties props)
    {
        this.file = file;
        this.log = null == log ? Log.empty() : log;
        fileMode = (file != null && props != null)
                && Boolean.valueOf(props.getProperty(getClass().getSimpleName() + ".fileMode"));
    }

    @Override
    public final void disconnect() {
        ra.close();
    }

    public final int getIndexLength() {
        return index.getIndexSize();
    }

    public final byte findClazzByIndex(int index) {
        return idxClazzes[index];
    }

    public final int findIndexForId(long id) {
        int idx = id2IdxBag.get(id);
        // The bag signals a missing id with Integer.MIN_VALUE, which is turned into -1 here.
        return Integer.MIN_VALUE == idx ? -1 : idx;
    }

    /**
     * Fills the caller's object and stamps it with its index, so one instance can be reused across
     * calls. Returns null when the index yields nothing.
     */
    public final T findByIndex(int index, T osmObject) {
        T obj = this.index.fetch(index, osmObject);
        if (null == obj) return null;
        obj.setIndex(index);
        return obj;
    }

    public final T findById(long id, T osmObject) {
        int idx = findIndexForId(id);
        return findByIndex(idx, osmObject);
    }

    public final int[] findIndexesForZone(int zoneId) {
        return objZoneBag.getAll(zoneId);
    }

    public final int[] findIndexesForZone(double lat, double lon) {
        // The zone id is built with the zone size stored in the header, so the lookup matches how
        // the bag was built.
        int zoneId = ZoneUtils.createZoneId(lat, lon, zoneSize);
        return findIndexesForZone(zoneId);
    }

    public final boolean isNearby(double lat, double lon) {
        int zoneId = ZoneUtils.createZoneId(lat, lon, zoneSize);
        // Only tells whether the zone holds any object at all, not how close one is.
        return Integer.MIN_VALUE != objZoneBag.get(zoneId);
    }

    public final int[] findByName(String name, boolean exact) {
        int[] foundIds = null;
        // Names are matched in lower case.
        VarString vsName = new VarString(name).toLowerCase();
        if (!exact) {
            VarString foundName = new VarString();
            // The prefix search starts where find points and walks forward, concatenating id
            // arrays until an entry is null or no longer starts with the prefix. If the first
            // entry already fails, the result is null.
            int idx = dic.find(vsName);
            while (true) {
                VarKeyVal<VarString, VarIntArray> kv = dic.fetch(idx++, foundName);
                if (null != kv && foundName.startsWith(vsName)) {
                    foundIds = ArrayUtils.intArrayConcat(foundIds, kv.getVal().getInts());
                    continue;
                }
                break;
            }
        } else {
            foundIds = dic.get(vsName);
        }
        return foundIds;
    }

    @Override
    public final GeoExtensionBase<T> readFromStream(InStream inStream)
    {
        if (null == log) log = Log.empty();

        long ptrOffset = inStream.getReadIndex();
        final int compatVersion = inStream.readInt();
        // Only format version 1 is accepted.
        if (compatVersion != 1) {
            throw new RuntimeException("Incompatible Extension Version " + compatVersion + ". Version "
                    + 1 + " required!");
        }

        zoneSize = inStream.readByte();
        long ptrIndex = inStream.readLong();
        long ptrDic = inStream.readLong();
        long ptrEof = inStream.readLong();
        idxClazzes = new VarByteArray().readFromStream(inStream).getBytes();
        id2IdxBag = new LongIntBag().readFromStream(inStream);
        objZoneBag = new IntIntBag().readFromStream(inStream);
        // Size of the header, logged in MiB.
        long preCacheSize = inStream.getReadIndex() - ptrOffset;
        log.debug(Utils.DF(objZoneBag.getSize()) + " zones cached  [" + Utils.DF(preCacheSize / 1.048576E06) + "M]");

        // Byte count of the body that holds the object index and the dictionary.
        long sizeWithoutPreCache = ptrEof - ptrIndex;

        // Pointers are relative to the section start, so the index must begin exactly where the
        // header ends.
        if (ptrOffset + ptrIndex != inStream.getReadIndex()) {
            throw new RuntimeException("Corrupt File Position of Index");
        }

        System.gc();

        if (fileMode) {
            log.info(getClass().getSimpleName() + " uses fileMode");
            ra = new RandomAccessDisk(file, true);
        } else {
            long nLeft = sizeWithoutPreCache;
            try {
                ra = new RandomAccessMemory();
                byte[] buf = new byte[0x1000];
                for (long loop = 0; nLeft > 0; loop++) {
                    // The last chunk is shrunk to the remainder; for example, 10000 bytes are read
                    // as 4096, 4096 and 1808.
                    if (nLeft < buf.length) buf = new byte[(int) nLeft];
                    int nRead = inStream.readBytes(buf);
                    nLeft -= nRead;
                    ra.writeBytes(buf, nRead);
                    long nReadTotal = sizeWithoutPreCache - nLeft;
                    // Progress is logged every 4096 chunks, about every 16 MiB.
                    if (loop % 0x1000 == 0) {
                        log.progress(Utils.DF(nReadTotal) + " of " + Utils.DF(sizeWithoutPreCache) + " bytes cached - "
                                + Utils.MB());
                    }
                }
                log.info(Utils.DF(sizeWithoutPreCache) + " bytes cached - " + Utils.MB());

                // The memory copy starts at the index, so the pointers are rebased: the dictionary
                // keeps its distance from the index and both offsets drop to zero.
                ptrDic = ptrDic - ptrIndex;
                ptrIndex = 0;
                ptrOffset = 0;
            } catch (OutOfMemoryError ome) {
                ra.clear();
                if (null != file) {
                    log.error("Out of memory. Falling back to isolated Disk Access");
                    ra = new RandomAccessDisk(file, true);
                    // Skips the rest of the body so the stream ends up positioned after this
                    // section.
                    inStream.skip(nLeft);
                } else {
                    throw ome;
                }
            }
        }

        // Both structures are connected at their positions in whichever store was chosen.
        ra.setReadIndex(ptrIndex + ptrOffset);
        index = new IndexRaw<T>();
        index.connect(ra);

        ra.setReadIndex(ptrDic + ptrOffset);
        dic = new Dictionary<VarString>();
        dic.connect(ra);

        return this;
    }
}
