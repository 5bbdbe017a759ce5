/*
 * Holds one relation record and moves it to and from a stream. An instance is meant for reuse: set
 * clears every field but the index, and readFromStream starts by calling set with the id it reads,
 * so nothing from the previous record survives. The index is not part of the stream layout and is
 * kept across both set and readFromStream.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import java.util.ArrayList;
import java.util.List;

/**
 * A raw OSM relation: id, members, clazz (0x90 route, 0x91 named route), name, invalid.
 * <p>
 * Layout: long id, byte clazz, byte invalid (0/1), byte hasName (0/1) [VarString name],
 * int n, then n members: byte type (1 node, 2 way, 3 relation), long ref.
 */
public class OsmRelation implements Var<OsmRelation>, OsmObject {

    /** A member: type 1 node, 2 way, 3 relation, and the referenced id. */
    public static class Member {
        private final byte type;
        private final long ref;

        public Member(byte type, long ref) {
            this.type = type;
            this.ref = ref;
        }

        public byte getType() {
            return type;
        }

        public long getRef() {
            return ref;
        }
    }

    private long id;
    /**
     * Created once and only cleared by set, never replaced, so a list obtained earlier through
     * getMembers is emptied and refilled along with this record.
     */
    private List<Member> members = new ArrayList<Member>();
    private byte clazz;
    private VarString name;
    private boolean invalid;
    /**
     * Not written by writeToStream nor read back; it is runtime state only.
     */
    private transient int index;

    /** Sets the id, clears members and tag fields. */
    public OsmRelation set(long id) {
        this.id = id;
        // Clearing instead of allocating keeps the same list object for the whole life of the
        // instance.
        members.clear();
        clazz = 0;
        name = null;
        invalid = false;
        return this;
    }

    public void addMember(byte type, long ref) {
        members.add(new Member(type, ref));
    }

    public List<Member> getMembers() {
        return members;
    }

    @Override
    public long getId() {
        return id;
    }

    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    /** The name or null. */
    public VarString getName() {
        return name;
    }

    public void setName(VarString name) {
        this.name = name;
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

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeLong(id);
        outStream.writeByte(clazz);
        outStream.writeByte((byte) (invalid ? 1 : 0));
        // The flag byte lets a missing name be told apart from a present one; a null name writes 0
        // and no string bytes.
        outStream.writeByte((byte) (null == name ? 0 : 1));
        if (name != null) {
            name.writeToStream(outStream);
        }
        // The count goes first so the reader knows how many pairs follow, e.g. members way 5 and
        // node 7 give int 2, then byte 2, long 5, byte 1, long 7.
        outStream.writeInt(members.size());
        for (Member member : members) {
            outStream.writeByte(member.type);
            outStream.writeLong(member.ref);
        }
    }

    @Override
    public OsmRelation readFromStream(InStream inStream) {
        set(inStream.readLong());
        clazz = inStream.readByte();
        invalid = inStream.readByte() != 0;
        // When the flag is 0 the name stays at the null that set assigned just before.
        if (inStream.readByte() != 0) {
            name = new VarString().readFromStream(inStream);
        }
        // Counts down from the stored n; a count of 0 adds no members.
        for (int n = inStream.readInt(); n > 0; n--) {
            addMember(inStream.readByte(), inStream.readLong());
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Relation ").append(id).append(" '").append(name)
                .append("' clazz=").append(clazz).append(invalid ? " invalid" : "").append(" members=[");
        for (int i = 0; i < members.size(); i++) {
            Member m = members.get(i);
            // Type 1, 2 or 3 picks the letter n, w or r, so a way member with ref 42 prints as
            // w42.
            sb.append(i > 0 ? "," : "").append("nwr".charAt(m.type - 1)).append(m.ref);
        }
        return sb.append(']').toString();
    }
}
