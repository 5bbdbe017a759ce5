package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * An OSM node: id, position and what its tags resolved to (clazz, flags, name).
 * <p>
 * Layout: long id, int lat and int lon (1e-7 degrees), byte kind (bit 1: byte clazz and
 * int flags follow, bit 2: VarString name follows; 0 = a plain lat/lon node).
 */
public class OsmNode implements Var<OsmNode>, OsmObject {

    private static final double E7 = 1e7;

    protected long id;
    private double lat;
    private double lon;
    private byte clazz;
    private int flags;
    private VarString name;
    private transient int index;

    /** Sets id and position and clears the tag fields. */
    public OsmNode set(long id, double lat, double lon) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        setTags((byte) 0, 0, null);
        return this;
    }

    public void setTags(byte clazz, int flags, VarString name) {
        this.clazz = clazz;
        this.flags = flags;
        this.name = name;
    }

    /** True when neither clazz, flags nor name are set. */
    public boolean isLatLonOnly() {
        return 0 == clazz && 0 == flags && null == name;
    }

    @Override
    public long getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public byte getClazz() {
        return clazz;
    }

    public int getFlags() {
        return flags;
    }

    /** The name or null. */
    public VarString getName() {
        return name;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeLong(id);
        outStream.writeInt((int) Math.round(lat * E7));
        outStream.writeInt((int) Math.round(lon * E7));
        int kind = (0 == clazz && 0 == flags ? 0 : 1) | (null == name ? 0 : 2);
        outStream.writeByte((byte) kind);
        if ((kind & 1) != 0) {
            outStream.writeByte(clazz);
            outStream.writeInt(flags);
        }
        if ((kind & 2) != 0) {
            name.writeToStream(outStream);
        }
    }

    @Override
    public OsmNode readFromStream(InStream inStream) {
        id = inStream.readLong();
        lat = inStream.readInt() / E7;
        lon = inStream.readInt() / E7;
        int kind = inStream.readByte();
        clazz = (kind & 1) != 0 ? inStream.readByte() : 0;
        flags = (kind & 1) != 0 ? inStream.readInt() : 0;
        name = (kind & 2) != 0 ? new VarString().readFromStream(inStream) : null;
        return this;
    }

    @Override
    public String toString() {
        return "Node " + id + " (" + lat + "," + lon + ")"
                + (isLatLonOnly() ? "" : " clazz=" + clazz + " flags=" + flags + " name=" + name);
    }
}
