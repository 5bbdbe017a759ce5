package de.cm.osm2po.model;

/**
 * Matches ways and nodes by clazz and flags. Clazzes: comma-separated numbers (null: any).
 * Flags: comma-separated masks, each a number (0x.. allowed) or numbers joined by '|';
 * a flag set matches when it holds every bit of at least one mask (null: any).
 */
public class ClazzFlagPredicate {

    private boolean[] clazzes;
    private int[] masks;

    public ClazzFlagPredicate(String flags, String clazzes) {
        if (clazzes != null) {
            this.clazzes = new boolean[256];
            for (String clazz : clazzes.split(",")) {
                this.clazzes[Integer.decode(clazz.trim()) & 0xff] = true;
            }
        }
        if (flags != null) {
            String[] strMasks = flags.split(",");
            masks = new int[strMasks.length];
            for (int i = 0; i < strMasks.length; i++) {
                for (String bits : strMasks[i].split("\\|")) {
                    masks[i] |= Integer.decode(bits.trim());
                }
            }
        }
    }

    public boolean matches(Way way) {
        return matches(way.getClazz(), way.getFlags());
    }

    public boolean matches(OsmNode node) {
        return matches(node.getClazz(), node.getFlags());
    }

    private boolean matches(byte clazz, int flags) {
        if (clazzes != null && !clazzes[clazz & 0xff]) {
            return false;
        }
        if (null == masks) {
            return true;
        }
        for (int mask : masks) {
            if ((flags & mask) == mask) {
                return true;
            }
        }
        return false;
    }
}
