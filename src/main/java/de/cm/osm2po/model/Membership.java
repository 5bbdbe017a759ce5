package de.cm.osm2po.model;

import de.cm.osm2po.primitives.VarString;

/**
 * A way's membership in a relation: the relation's clazz and name (name may be null).
 */
public class Membership {

    private final byte clazz;
    private final VarString name;

    public Membership(byte clazz, VarString name) {
        this.clazz = clazz;
        this.name = name;
    }

    public byte getClazz() {
        return clazz;
    }

    public VarString getName() {
        return name;
    }
}
