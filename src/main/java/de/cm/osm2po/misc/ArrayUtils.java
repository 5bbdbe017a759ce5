/*
 * Static helpers that join arrays into one, in argument order.
 */
package de.cm.osm2po.misc;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Concatenates arrays, null arrays are skipped.
     */
    public static int[] intArrayConcat(int[]... arrays) {
        // The first pass sizes the result and treats null arrays as empty, e.g. {1,2}, null, {3}
        // gives length 3 and then [1,2,3]. No arguments, or only nulls, give an empty array.
        int n = 0;
        for (int[] array : arrays) {
            n += null == array ? 0 : array.length;
        }
        int[] result = new int[n];
        n = 0;
        for (int[] array : arrays) {
            if (array != null) {
                System.arraycopy(array, 0, result, n, array.length);
                n += array.length;
            }
        }
        return result;
    }

    /**
     * Concatenates two arrays, the second may be null.
     */
    public static String[] stringArrayConcat(String[] a, String[] b) {
        // With b null, a itself is returned, not a copy. a must not be null, since its length is
        // read.
        if (null == b) {
            return a;
        }
        String[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
