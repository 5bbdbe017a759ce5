/*
 * Reads its rules from "wtr."-prefixed configuration entries in open, then classifies one way at a
 * time. onTags clears the per-way state. onTag is called for each tag and collects name, ref,
 * oneway, speed, class and access bits, and the getters derive their results from that state.
 * Access bits start as a default set taken from main-tag rules and are then narrowed or widened by
 * avoid, allow and deny rules looked up under "key.value". isValid and isPolygon test the combined
 * bits against masks built once in open.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.Var;

import java.util.HashMap;
import java.util.Map;

public class DefaultWayTagResolver implements WayTagResolver {

    private static final String PREFIX   = "wtr.";
    private static final int PREFIX_LEN  =  PREFIX.length();   //  'wtr.'.length
    private static final String CFX_AVOID     = "avoid.";
    private static final String CFX_DENY      = "deny." ;
    private static final String CFX_ALLOW     = "allow.";
    private static final String CFX_MAINTAG   = "tag."  ;

    private static final String MKX_AVOID   = "~";
    private static final String MKX_DENY    = "-";
    private static final String MKX_ALLOW   = "+";
    private static final String MKX_TAG     = "*";

    /**
     * Maps each flag name to its single bit, given by its position in flagList; flags2int resolves
     * names through this map, so flagList is read before any mask or rule.
     */
    private Map<String, Integer> flags = new HashMap<String, Integer>();
    /**
     * Rule table keyed by a marker plus "key.value", e.g. "*highway.primary"; "*" entries hold
     * int[] main-tag parameters and the other markers hold Integer bits, which the casts in onTag
     * rely on.
     */
    private Map<String, Object> tagDesk = new HashMap<String, Object>();

    private int accessDefaultBits;
    private int accessAvoidBits;
    private int accessAllowedBits;
    private int accessDeniedBits;

    /**
     * Starts at Integer.MAX_VALUE so the first main tag of a way passes the level check in
     * onMainTag unless its level is Integer.MAX_VALUE.
     */
    private int lastMainTypeLevel = Integer.MAX_VALUE;
    private int[] finalMasks;
    private int nFinalMasks;
    private int polyMask;

    private boolean isRail;
    private String[] maxSpeedTags;
    /**
     * Lowest index of maxSpeedTags that may still set the speed for the current way.
     */
    private int lastMaxSpeedTagsIndex;
    private boolean speedSetByTag;

    private boolean trustValid;

    private String name;
    private String ref;
    private boolean isRefLeadingName;
    private byte clazz;
    private int oneWay;
    private boolean isRoundabout;
    private int kmh;
    private Var<?> custom;

    @Override
    public void open(Config config) {

        String flagList = config.getProperty(PREFIX + "flagList");
        String[] strFlags = null == flagList ? new String[0] : flagList.split(",");
        for (int i = 0; i < strFlags.length; i++) {
            // Each name gets the bit of its position, e.g. "car, bike, foot" gives car=1, bike=2,
            // foot=4.
            flags.put(strFlags[i].trim(), 1 << i);
        }

        nFinalMasks = 0;
        final String strFinalMask = config.getProperty(PREFIX + "finalMask");
        if (strFinalMask != null) {
            // A '&' is rejected outright; masks are alternatives separated by ',', each being a
            // '|' combination of flags.
            if (strFinalMask.indexOf('&') != -1) {
                throw new RuntimeException("format of finalMask has changed!\nUse '|' instead of '&' and ',' instead of '|'");
            }
            final String[] masks = strFinalMask.split(",");
            nFinalMasks = masks.length;
            finalMasks = new int[nFinalMasks];
            for (int i = 0; i < nFinalMasks; i++) {
                // e.g. "car|bike,foot" gives {3, 4} with the flags above, and isValid accepts a
                // way that matches any one of them.
                finalMasks[i] = flags2int(masks[i]);
            }
        }

        // Boolean.valueOf yields false for a missing value or any value other than "true" in some
        // letter case.
        trustValid = Boolean.valueOf(config.getProperty(PREFIX + "trustValid")).booleanValue();

        final String strPolyFlags = config.getProperty(PREFIX + "polyMask");
        if (strPolyFlags != null) {
            polyMask = flags2int(strPolyFlags);
        }

        final String strMaxSpeedTags = config.getProperty(PREFIX + "maxSpeedTags");
        if (strMaxSpeedTags != null) {
            String[] tags = strMaxSpeedTags.split(",");
            maxSpeedTags = new String[tags.length];
            for (int i = 0; i < tags.length; i++) {
                maxSpeedTags[i] = tags[i].trim();
            }
        }

        // Every "wtr." key is scanned; keys whose remainder starts with none of the four rule
        // prefixes (such as flagList) are ignored, as are empty or missing values.
        for (String key : config) {
            if (!key.startsWith(PREFIX)) {
                continue;
            }
            String value = config.getProperty(key);
            if (!"".equals(value) && null != value) {
                String keyWithoutPrefix = key.substring(PREFIX_LEN);
                if (keyWithoutPrefix.startsWith(CFX_MAINTAG)) {
                    String mapKey = keyWithoutPrefix.substring(CFX_MAINTAG.length());
                    // e.g. "wtr.tag.highway.primary" is stored as "*highway.primary", matching the
                    // key + '.' + value string built in onTag.
                    tagDesk.put(MKX_TAG + mapKey, mainTagParams2intArr(value));
                } else if (keyWithoutPrefix.startsWith(CFX_AVOID)) {
                    String mapKey = keyWithoutPrefix.substring(CFX_AVOID.length());
                    tagDesk.put(MKX_AVOID + mapKey, flags2int(value));
                } else if (keyWithoutPrefix.startsWith(CFX_ALLOW)) {
                    String mapKey = keyWithoutPrefix.substring(CFX_ALLOW.length());
                    tagDesk.put(MKX_ALLOW + mapKey, flags2int(value));
                } else if (keyWithoutPrefix.startsWith(CFX_DENY)) {
                    String mapKey = keyWithoutPrefix.substring(CFX_DENY.length());
                    tagDesk.put(MKX_DENY + mapKey, flags2int(value));
                }
            }
        }
    }

    /**
     * Parses a main-tag rule "level, clazz, kmh, flags": entry 3 goes through flags2int and every
     * other entry must be a plain integer, e.g. "2, 11, 100, car|bike" gives {2, 11, 100, 3}. A
     * NumberFormatException propagates out of open.
     */
    private int[] mainTagParams2intArr(String paramsCsv) {
        String[] params = paramsCsv.split(",");
        int paramsCount = params.length;
        int intVal;
        int[] intVals = new int[paramsCount];
        for (int i = 0; i < paramsCount; i++) {
            intVal = 0;
            if (i == 3) {
                intVal = flags2int(params[i]);
            } else {
                intVal = Integer.valueOf(params[i].trim());
            }
            intVals[i] = intVal;
        }
        return intVals;
    }

    /**
     * ORs together the '|'-separated parts, each either a declared flag name or a number
     * Integer.decode accepts, e.g. "car|0x10" gives 17. Any failure, including an empty part,
     * becomes an IllegalArgumentException naming the input.
     */
    private int flags2int(String flags) {
        try {
            // integrate hex values in tag file aka 0x0E01
            String[] flagsArr = flags.split("\\|");
            int flagsValue = 0;
            for (int i = 0; i < flagsArr.length; i++) {
                final String flag = flagsArr[i].trim();
                final Integer flagListVal = this.flags.get(flag);
                final int bits = null == flagListVal ? Integer.decode(flag) : flagListVal;
                flagsValue |= bits;
            }
            return flagsValue;
        } catch (Throwable t) {
            throw new IllegalArgumentException("Flag(s) '" + flags + "' not declared");
        }
    }

    @Override
    public void onTags(long entityId) {

        name = null;
        ref = null;
        isRefLeadingName = false;
        clazz = 0;
        oneWay = 0;
        kmh = 0;
        isRail = false;
        isRoundabout = false;

        custom = null;

        accessDefaultBits = 0;
        accessDeniedBits = 0;
        accessAllowedBits = 0;
        accessAvoidBits = 0;

        lastMainTypeLevel = Integer.MAX_VALUE;
        lastMaxSpeedTagsIndex = 0;
        speedSetByTag = false;
    }

    @Override
    public void onTag(String key, String value) {

        // A null key becomes empty, so the comparisons and the rule lookups below work on a real
        // string.
        if (null == key) {
            key = "";
        }

        // prettyfy
        if ("name".equals(key)) {
            name = value;
        } else if ("ref".equals(key)) {
            ref = value;
        } else if ("oneway".equals(key)) {
            // Boolean.valueOf accepts "true" in any case, so "yes", "1" and "true" give 1. Other
            // values beginning with "yes" or "true", e.g. "yes_x", give -2, and unrecognised
            // values leave oneWay unchanged.
            if ("yes".equals(value) || "1".equals(value) || Boolean.valueOf(value)) {
                oneWay = 1;
            } else if ("-1".equals(value) || "reverse".equals(value)) {
                oneWay = -1;
            } else if (value.startsWith("yes") || value.startsWith("true")) {
                oneWay = -2;
            }
        } else if ("junction".equals(key) && "roundabout".equals(value)) {
            isRoundabout = true;
        } else if ("highway".equals(key) && "motorway".equals(value)) {
            isRefLeadingName = true;
        } else if ("railway".equals(key) && "rail".equals(value)) {
            isRail = true;
        }
        // -- ends here

        // Maxspeed:
        else if (maxSpeedTags != null) {
            // Because the search starts at lastMaxSpeedTagsIndex, after a match at index i only
            // keys listed after i in maxSpeedTags can replace the speed, whatever order the tags
            // arrive in.
            for (int i = lastMaxSpeedTagsIndex; i < maxSpeedTags.length; i++) {
                if (maxSpeedTags[i].equals(key)) {
                    try {
                        String v = value.trim().toLowerCase();
                        boolean isMph = false;
                        if (v.endsWith("mph")) {
                            v = v.substring(0, v.length() - 3).trim();
                            isMph = true;
                        } else if (v.endsWith("kmh")) {
                            v = v.substring(0, v.length() - 3).trim();
                        }
                        // e.g. "50 mph" becomes "50" and then (int)(50 * 1.609344) = 80, while "90
                        // kmh" becomes 90. A parse failure leaves both kmh and the index
                        // unchanged.
                        kmh = Integer.parseInt(v);
                        if (isMph) {
                            kmh = (int) (kmh * 1.609344);
                        }
                        // Remember the index of maxSpeedTags, so that we don't
                        // reuse teags that have a lower priority
                        // in a subsequent call.
                        lastMaxSpeedTagsIndex = i + 1;
                        speedSetByTag = true;
                        break;
                    } catch (Exception e) {/* just try the next key */ }

                }

            }
        }

        // All four tables are looked up with the same "key.value" string, so one tag can hit a
        // main rule and access rules at once.
        int[] mainParams = (int[]) tagDesk.get(MKX_TAG + key + '.' + value);
        Integer avoidFlags = (Integer) tagDesk.get(MKX_AVOID + key + '.' + value);
        Integer allowFlags = (Integer) tagDesk.get(MKX_ALLOW + key + '.' + value);
        Integer denyFlags = (Integer) tagDesk.get(MKX_DENY + key + '.' + value);

        if (mainParams != null) {
            onMainTag(mainParams);
        }

        if (avoidFlags != null) {
            accessAvoidBits |= avoidFlags.intValue();
        }
        if (allowFlags != null) {
            accessAllowedBits |= allowFlags.intValue();
        }
        if (denyFlags != null) {
            accessDeniedBits |= denyFlags.intValue();
        }
    }

    @Override
    public void onObj(String key, Object value) {
        if ("custom".equals(key) && value instanceof Var) {
            custom = (Var<?>)value;
        }
    }

    /**
     * Applies one main-tag rule by position. A level not lower than the best seen so far sets i to
     * 2, and the loop increment then resumes at 3, so clazz and kmh are skipped while the flags
     * are still ORed in. e.g. levels 3 then 5: the second tag adds only its flags. A shorter array
     * simply stops early.
     */
    private void onMainTag(int[] params) {

        for (int i = 0; i < params.length; i++) {
            final int intVal = params[i];
            switch (i) {
            case 0: // levelOrdinal
                if (intVal >= lastMainTypeLevel) {
                    i = 2;
                    continue;
                }
                lastMainTypeLevel = intVal;
                break;

            case 1: // clazz
                if (intVal < 1 || intVal > 127) {
                    throw new RuntimeException("Clazz must be a positive byte value between 1 and 127");
                }
                clazz = (byte) intVal;
                break;

            case 2: // kmh
                // A speed taken from a maxspeed tag wins whether it arrived before or after the
                // main tag; a later main tag with a lower level can still replace a main-tag
                // speed.
                if (!speedSetByTag) {
                    kmh = intVal;
                }
                break;

            case 3: // flags
                accessDefaultBits |= intVal;
                break;

            }

        }
    }

    @Override
    public String getName() {
        // e.g. name "Ring" and ref "A 1" on a motorway give "A 1 - Ring"; without a name the ref
        // alone is returned, which may be null.
        if (null == name) {
            return ref;
        }
        if (ref != null && isRefLeadingName) {
            return ref + " - " + name;
        }
        return name;
    }

    @Override
    public Var<?> getCustom() {
        return custom;
    }


    @Override
    public int getFlags() {
        // Order matters: avoid clears default bits, allow can set them again, and deny clears
        // last, so deny beats allow. e.g. default 0111, avoid 0001, allow 1000 and deny 0010 give
        // 1100.
        int flags = accessDefaultBits;
        flags &= ~accessAvoidBits;
        flags |= accessAllowedBits;
        flags &= ~accessDeniedBits;
        return flags;
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    @Override
    public int getOneWayType() {
        // A roundabout without a oneway value becomes 2, written into oneWay, so the value stays
        // until the next onTags.
        if (0 == oneWay && isRoundabout) {
            oneWay = 2;
        }
        return oneWay;
    }

    @Override
    public boolean isValid() {
        // With trustValid set, every way is accepted, even one without a matching main tag.
        if (trustValid) {
            return true;
        }
        // clazz stays 0 until a main-tag rule is applied, so a way with no matching main tag is
        // rejected here.
        if (0 == clazz) {
            return false;
        }
        final int flags = getFlags();
        // Without masks, any non-zero flag set is enough; otherwise every bit of at least one mask
        // must be present, e.g. masks {3, 4} with flags 5 pass through 4.
        if (0 == nFinalMasks && flags != 0) {
            return true;
        }
        for (int i = 0; i < nFinalMasks; i++) {
            final int finalMask = finalMasks[i];
            if ((finalMask & flags) == finalMask) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getSpeedInKmh() {
        return kmh;
    }

    @Override
    public boolean isRail() {
        return isRail;
    }

    @Override
    public boolean isPolygon() {
        // True only when a non-zero polyMask is configured and all of its bits are present in the
        // combined flags.
        return polyMask != 0 && (getFlags() & polyMask) == polyMask;
    }

    @Override
    public boolean isRoundabout() {
        return isRoundabout;
    }

    @Override
    public void onTagsComplete() {
    }

    @Override
    public void close() {
    }
}
