/*
 * Checks two node filters. ClazzFlagPredicate takes flag masks and clazz numbers. Boundings are
 * read as a box or as a polygon, and a single Bounding is checked against a node.
 */
package de.cm.osm2po.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelRulesTest {

    private static OsmNode node(byte clazz, int flags) {
        OsmNode node = new OsmNode().set(1, 50, 9);
        node.setTags(clazz, flags, null);
        return node;
    }

    @Test
    public void clazzFlagPredicateNeedsAClazzAndAllBitsOfOneMask() {
        // Clazz 15 with flags 3 holds every bit of mask 1|2. Clazz 11 with flags 8 holds mask 0x8.
        // Flags 1 miss bit 2 and bit 8, and clazz 41 is not listed, so both fail. Two nulls match
        // anything.
        ClazzFlagPredicate p = new ClazzFlagPredicate("1|2, 0x8", "11, 15");
        assertTrue(p.matches(node((byte) 15, 3)));
        assertTrue(p.matches(node((byte) 11, 8)));
        assertFalse(p.matches(node((byte) 15, 1)));
        assertFalse(p.matches(node((byte) 41, 3)));
        assertTrue(new ClazzFlagPredicate(null, null).matches(node((byte) 0, 0)));
    }

    @Test
    public void boundingsAreBoxOrPolygon() {
        Boundings box = new Boundings("9,50, 10,51", true);
        assertTrue(box.contains(50.5, 9.5));
        assertFalse(box.contains(51.5, 9.5));
        Boundings triangle = new Boundings("50 9 50 11 52 9", false);
        assertTrue(triangle.contains(50.5, 9.5));
        // Corners 50/9, 50/11 and 52/9 give a side where the two values sum to 61. The point
        // 51.5/10.5 sums to 62, so it lies outside, while 50.5/9.5 sums to 60 and lies inside.
        assertFalse(triangle.contains(51.5, 10.5));
        assertTrue(new Bounding(51, 10, 50, 9).contains(node((byte) 0, 0)));
    }
}
