package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

/**
 * A raw OSM way: id, node refs and what the WayTagResolver made of its tags.
 * <p>
 * Layout: long id, byte clazz, int flags, short kmh, byte oneway, byte internFlags,
 * byte invalid (0/1), VarString name, then int n and n longs (node refs).
 */
public class OsmWay implements Var<OsmWay>, OsmObject {

    /** Intern flags: bits of {@link #getInternFlags()}. */
    public static final byte INTERN_ROUNDABOUT = 1;
    public static final byte INTERN_POLYGON = 2;
    public static final byte INTERN_RAIL = 4;

    protected long id;
    private long[] refs;
    private VarString name = new VarString();
    private byte clazz;
    private int flags;
    private int kmh;
    private byte oneway;
    private byte internFlags;
    private boolean invalid;
    private transient int index;

    /** Sets id and refs and clears the tag fields. */
    public OsmWay set(long id, long[] refs) {
        this.id = id;
        this.refs = refs;
        name = new VarString();
        clazz = 0;
        flags = 0;
        kmh = 0;
        oneway = 0;
        internFlags = 0;
        invalid = false;
        return this;
    }

    /** Copies id and tag fields (not the refs) of the given way. */
    protected void copyTags(OsmWay w) {
        id = w.id;
        name = w.name;
        clazz = w.clazz;
        flags = w.flags;
        kmh = w.kmh;
        oneway = w.oneway;
        internFlags = w.internFlags;
        invalid = w.invalid;
    }

    @Override
    public long getId() {
        return id;
    }

    public int getRefsSize() {
        return refs.length;
    }

    public long getRef(int i) {
        return refs[i];
    }

    /** Turns the node order around (oneway=-1 becomes oneway=1). */
    public void reverse() {
        for (int i = 0, j = refs.length - 1; i < j; i++, j--) {
            long r = refs[i];
            refs[i] = refs[j];
            refs[j] = r;
        }
    }

    /** The name, empty but never null. */
    public VarString getName() {
        return name;
    }

    public void setName(VarString name) {
        this.name = name;
    }

    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getKmh() {
        return kmh;
    }

    public void setKmh(int kmh) {
        this.kmh = kmh;
    }

    /**
     * 0 two-way, 1 oneway in node order (oneway=-1 is stored reversed as 1),
     * 2 roundabout without oneway tag, -2 a conditional value such as "yes @ (...)".
     */
    public byte getOneway() {
        return oneway;
    }

    public void setOneway(byte oneway) {
        this.oneway = oneway;
    }

    /** Bits INTERN_ROUNDABOUT, INTERN_POLYGON, INTERN_RAIL. */
    public byte getInternFlags() {
        return internFlags;
    }

    public void setInternFlags(byte internFlags) {
        this.internFlags = internFlags;
    }

    public boolean isPolygon() {
        return (internFlags & INTERN_POLYGON) != 0;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    protected void writeTags(OutStream outStream) {
        outStream.writeLong(id);
        outStream.writeByte(clazz);
        outStream.writeInt(flags);
        outStream.writeShort((short) kmh);
        outStream.writeByte(oneway);
        outStream.writeByte(internFlags);
        outStream.writeByte((byte) (invalid ? 1 : 0));
        name.writeToStream(outStream);
    }

    protected void readTags(InStream inStream) {
        id = inStream.readLong();
        clazz = inStream.readByte();
        flags = inStream.readInt();
        kmh = inStream.readShort();
        oneway = inStream.readByte();
        internFlags = inStream.readByte();
        invalid = inStream.readByte() != 0;
        name = new VarString().readFromStream(inStream);
    }

    @Override
    public void writeToStream(OutStream outStream) {
        writeTags(outStream);
        outStream.writeInt(refs.length);
        for (long ref : refs) {
            outStream.writeLong(ref);
        }
    }

    @Override
    public OsmWay readFromStream(InStream inStream) {
        readTags(inStream);
        refs = new long[inStream.readInt()];
        for (int i = 0; i < refs.length; i++) {
            refs[i] = inStream.readLong();
        }
        return this;
    }

    protected String tagsToString() {
        return id + " '" + name + "' clazz=" + clazz + " flags=" + flags + " kmh=" + kmh
                + " oneway=" + oneway + " intern=" + internFlags + (invalid ? " invalid" : "");
    }

    @Override
    public String toString() {
        return "OsmWay " + tagsToString() + " refs=" + Arrays.toString(refs);
    }
}
