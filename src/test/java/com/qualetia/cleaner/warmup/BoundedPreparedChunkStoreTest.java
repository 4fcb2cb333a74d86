/*
 * Checks that BoundedPreparedChunkStore evicts the oldest result once it holds more than its
 * capacity, keeps a record of what it evicted, and orders a result that was consumed and put again
 * by its new put.
 */
package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.types.BiomeType;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BoundedPreparedChunkStoreTest {

    @Test
    void evictsTheOldestPastCapacityAndRemembersIt() {
        BoundedPreparedChunkStore store = new BoundedPreparedChunkStore();
        // One player: capacity max(5000, 700).
        for (int x = 0; x <= 5000; x++) {
            // 5001 puts, one over capacity, so exactly one result is evicted.
            store.put(result(x));
        }
        assertEquals(5000, store.size());
        assertFalse(store.contains(0, 0));
        assertTrue(store.contains(1, 0) && store.contains(5000, 0));
        assertEquals(1, store.overflowEvictionCount());
        BoundedPreparedChunkStore.EvictionInfo info = store.evictionInfo(0, 0).orElseThrow();
        // result(0) passes x + 1 = 1 as its sixth argument, which the eviction record gives back
        // as completedAtNs.
        assertEquals(1, info.completedAtNs());
        assertEquals(5000, info.maxSize());
    }

    @Test
    void aChunkConsumedAndPutAgainKeepsOnlyItsNewPlaceInTheOrder() {
        BoundedPreparedChunkStore store = new BoundedPreparedChunkStore();
        store.put(result(-1));
        // Consuming removes (-1, 0), so its put after (0, 0) makes it newer than (0, 0).
        store.consume(-1, 0);
        store.put(result(0));
        store.put(result(-1));
        for (int x = 1; x < 5000; x++) {
            store.put(result(x));
        }
        // 5001 stored: the oldest, (0, 0), goes, not (-1, 0), put again after it.
        assertFalse(store.contains(0, 0));
        assertTrue(store.contains(-1, 0));
    }

    private static PreparedChunkResult result(int x) {
        // Empty map and a 4 by 4 biome array; only x varies, so each call gives a distinct chunk.
        return new PreparedChunkResult(x, 0, new Int2ObjectOpenHashMap<>(), new BiomeType[4][4], x, x + 1, true);
    }
}
