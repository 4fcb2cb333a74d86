package com.qualetia.algorithm.cache;

import it.unimi.dsi.fastutil.longs.LongIterator;

/**
 * fastutil's {@code LongOpenHashSet} that can copy its keys into a caller's array, so callers walk
 * the keys without boxing and without an iterator held across their own work.
 */
public class LongOpenHashSet extends it.unimi.dsi.fastutil.longs.LongOpenHashSet {

    /**
     * The fastutil set is Serializable, so the subclass declares its own version id.
     */
    private static final long serialVersionUID = 1L;

    /** Copies up to {@code out.length} keys into {@code out}; returns how many were copied. */
    public int copyKeysTo(long[] out) {
        int n = 0;
        // Keys come in hash order. When the array is shorter than the set, the remaining keys are
        // left out.
        for (LongIterator it = iterator(); it.hasNext() && n < out.length; ) {
            out[n++] = it.nextLong();
        }
        return n;
    }
}
