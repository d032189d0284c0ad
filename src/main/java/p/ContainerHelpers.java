/*
 * Shared helpers for the sparse array: empty arrays for zero capacity, capacity rounding, and a
 * binary search bounded by size.
 */
package p;

import java.util.Arrays;

/**
 * Array helpers for the sorted key arrays of LongSparseArray.
 */
public final class ContainerHelpers {
    public static final long[] EMPTY_LONGS = new long[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * The array size to allocate for at least need entries: the next power of two, at least 4, so
     * that growing one entry at a time reallocates only now and then.
     */
    public static int idealLongArraySize(int need) {
        // Examples: need 10 gives highestOneBit(9) = 8, shifted to 16. Need 1 is raised to 4,
        // which gives 4. Need 8 gives 8.
        return Integer.highestOneBit(Math.max(need, 4) - 1) << 1;
    }

    /**
     * Binary search over keys 0..size-1: the slot of key, or the complement of the slot where it
     * would be inserted.
     */
    public static int binarySearch(long[] keys, int size, long key) {
        // Only the first size slots are searched, so stale keys past size never match. Those slots
        // must be ascending, or Arrays.binarySearch gives undefined results.
        return Arrays.binarySearch(keys, 0, size, key);
    }
}
