package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.types.BiomeType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * A bounded, thread-safe map from quart to biome with hit and miss counters: the storage under
 * the noise, stability and width caches.
 *
 * <p>Entries carry no age or priority: every value can be recomputed from the noise function, so
 * dropping any entry only costs time, never correctness.</p>
 */
public class QuartCache {

    /** Share of the maximum from which trimming by player distance starts. */
    private static final double NEAR_MAX = 0.9;
    /** A cut-back cache goes down to this share, so the next check does not cut again at once. */
    private static final double CUT_BACK_TO = 0.75;

    final ConcurrentHashMap<Long, BiomeType> map = new ConcurrentHashMap<>();
    final LongAdder hits = new LongAdder();
    final LongAdder misses = new LongAdder();
    private final int maxSize;
    /** Size after the last trim or cut, so a full scan that freed little is not repeated per task. */
    private volatile int sizeAfterTrim;

    QuartCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /** Packs quart coordinates into one key; qz keeps only its 32 bits, so negatives round-trip. */
    public static long pack(int qx, int qz) {
        // The mask stops a negative qz from sign-extending over qx. pack(-1, -2) is
        // 0xFFFFFFFF_FFFFFFFE, and the int casts give back -1 and -2.
        return ((long) qx << 32) | (qz & 0xFFFFFFFFL);
    }

    /** The cached biome of the quart, or {@code null}; counted as a hit or a miss. */
    public BiomeType get(int qx, int qz) {
        BiomeType biome = map.get(pack(qx, qz));
        (biome != null ? hits : misses).increment();
        return biome;
    }

    public void put(long key, BiomeType biome) {
        map.put(key, biome);
    }

    public int size() {
        return map.size();
    }

    public long getHits() {
        return hits.sum();
    }

    public long getMisses() {
        return misses.sum();
    }

    /** Whether the cache is near its maximum and has grown since its last trim. */
    boolean needsTrim() {
        int size = map.size();
        // With maxSize 100000, a trim is due at 90000 entries once 5000 were added since the last
        // trim or cut. sizeAfterTrim starts at 0, so the first trim needs only the 90%.
        return size >= maxSize * NEAR_MAX && size - sizeAfterTrim >= maxSize / 20;
    }

    /** When over the maximum, removes entries in map order down to CUT_BACK_TO; returns how many went. */
    long cutBack() {
        if (map.size() <= maxSize) {
            return 0;
        }
        // With maxSize 100000, a cut goes down to 75000 entries.
        long target = (long) (maxSize * CUT_BACK_TO);
        long removed = 0;
        // ConcurrentHashMap's key iterator allows removal during the walk. Puts from other threads
        // may leave the size above the target.
        for (Long key : map.keySet()) {
            if (map.size() <= target) {
                break;
            }
            // A key that another thread already removed is not counted.
            if (map.remove(key) != null) {
                removed++;
            }
        }
        sizeAfterTrim = map.size();
        return removed;
    }

    /** Removes entries whose chunk is more than radius chunks (Chebyshev) from every player. */
    long trimFar(List<AlgorithmCacheSet.PlayerChunkPosition> players, int radiusChunks) {
        long removed = 0;
        for (Long key : map.keySet()) {
            // Quart to chunk is a floor division by 4, which the arithmetic shift gives for negatives too.
            int chunkX = (int) (key >> 32) >> 2;
            // (long) unboxes the key, and (int) keeps qz from its low 32 bits. Quart -5 gives
            // chunk -2; quart 5 gives chunk 1.
            int chunkZ = (int) (long) key >> 2;
            boolean near = false;
            for (AlgorithmCacheSet.PlayerChunkPosition p : players) {
                // The cost is the number of entries times the number of players.
                if (Math.max(Math.abs(chunkX - p.chunkX()), Math.abs(chunkZ - p.chunkZ())) <= radiusChunks) {
                    near = true;
                    break;
                }
            }
            if (!near && map.remove(key) != null) {
                removed++;
            }
        }
        sizeAfterTrim = map.size();
        return removed;
    }
}
