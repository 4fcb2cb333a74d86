package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.types.BiomeType;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.BiFunction;

/**
 * Quart to the biome the noise function yields there, computed once and shared by all threads.
 *
 * <p>A look-up checks this thread's overrides first (the pre-step's view of a real chunk), then a
 * small map of this thread (the flood fill reads the same quarts over and over, and this keeps
 * those reads off the shared map), then the shared map, and computes on a miss.</p>
 *
 * <p>A thread may open an adaptive prefetch scope around a piece of work whose nearby quarts it
 * warmed: once enough misses fall outside those warmed bounds, the work clearly reaches further,
 * and the wider adaptive bounds are populated in one go.</p>
 */
public final class NoiseCache {

    /** Entries of a thread's local map before it starts over. */
    private static final int L0_MAX = 4096;
    /** Misses outside the warmed bounds that trigger the adaptive prefetch. */
    private static final int ADAPTIVE_TRIGGER_MISSES = 32;

    /**
     * Static, so a thread's overrides apply to every NoiseCache it reads, not only one source.
     */
    private static final ThreadLocal<Long2ObjectOpenHashMap<BiomeType>> OVERRIDES =
            ThreadLocal.withInitial(Long2ObjectOpenHashMap::new);
    private static final ThreadLocal<PrefetchScope> SCOPE = new ThreadLocal<>();

    final QuartCache shared;
    private final BiFunction<Integer, Integer, BiomeType> noiseFunction;
    /**
     * Per instance, unlike the overrides, so two sources never share local entries.
     */
    private final ThreadLocal<Long2ObjectOpenHashMap<BiomeType>> l0 =
            ThreadLocal.withInitial(Long2ObjectOpenHashMap::new);

    /**
     * What an adaptive prefetch scope saw.
     *
     * @param triggered           whether the adaptive bounds were populated
     * @param triggerQx           quart x of the miss that triggered it
     * @param triggerQz           quart z of the miss that triggered it
     * @param triggerMisses       misses outside the warmed bounds up to the trigger
     * @param prefetchedQuarts    quarts the prefetch computed
     * @param missesAfterPrefetch misses outside the warmed bounds after the prefetch
     */
    public record AdaptivePrefetchStats(boolean triggered, int triggerQx, int triggerQz, int triggerMisses,
                                        int prefetchedQuarts, int missesAfterPrefetch) {

        public static AdaptivePrefetchStats none() {
            return new AdaptivePrefetchStats(false, 0, 0, 0, 0, 0);
        }
    }

    /** One thread's open scope: warmed and adaptive bounds (inclusive quarts) and its counts. */
    private static final class PrefetchScope {
        final int[] warmed;
        final int[] adaptive;
        boolean triggered;
        int triggerQx;
        int triggerQz;
        int misses;
        int prefetched;
        int missesAfter;

        PrefetchScope(int[] warmed, int[] adaptive) {
            this.warmed = warmed;
            this.adaptive = adaptive;
        }
    }

    NoiseCache(BiFunction<Integer, Integer, BiomeType> noiseFunction, int maxSize) {
        this.noiseFunction = noiseFunction;
        this.shared = new QuartCache(maxSize);
    }

    /** The biome at the quart: this thread's override, else the cached or computed noise biome. */
    public BiomeType getBiome(int qx, int qz) {
        long key = QuartCache.pack(qx, qz);
        Long2ObjectOpenHashMap<BiomeType> overrides = OVERRIDES.get();
        // The isEmpty check skips the hash look-up on the usual path, where there are no
        // overrides.
        if (!overrides.isEmpty()) {
            BiomeType override = overrides.get(key);
            // An override read counts as neither a hit nor a miss.
            if (override != null) {
                return override;
            }
        }
        Long2ObjectOpenHashMap<BiomeType> local = l0.get();
        BiomeType biome = local.get(key);
        if (biome != null) {
            // A local hit is counted as a hit of the shared map.
            shared.hits.increment();
            return biome;
        }
        biome = shared.map.get(key);
        if (biome != null) {
            shared.hits.increment();
        } else {
            shared.misses.increment();
            biome = compute(key, qx, qz);
            // onMiss runs only after a real computation. Hits in the local or shared map never
            // feed the prefetch trigger.
            onMiss(qx, qz);
        }
        // A null biome is not kept locally either, so it is computed again on every look-up.
        if (biome != null) {
            // The local map is dropped whole when full, not entry by entry: the 4097th distinct
            // quart starts it over.
            if (local.size() >= L0_MAX) {
                local.clear();
            }
            local.put(key, biome);
        }
        return biome;
    }

    /** Whether the shared map holds the quart (overrides and local maps are not asked). */
    public boolean containsKey(int qx, int qz) {
        return shared.map.containsKey(QuartCache.pack(qx, qz));
    }

    /** Fills the chunk's 16 quarts; returns how many were already cached before. */
    public int batchPopulate(int chunkX, int chunkZ) {
        // Example: if 10 of the 16 quarts are computed, this returns 6. A quart whose noise is
        // null counts as computed every time.
        return 16 - batchPopulateQuartBounds(chunkX * 4, chunkZ * 4, chunkX * 4 + 3, chunkZ * 4 + 3);
    }

    /** Fills every quart of the inclusive bounds; returns how many it computed. */
    public int batchPopulateQuartBounds(int minQx, int minQz, int maxQx, int maxQz) {
        int computed = 0;
        for (int qx = minQx; qx <= maxQx; qx++) {
            for (int qz = minQz; qz <= maxQz; qz++) {
                long key = QuartCache.pack(qx, qz);
                // Reads the shared map only and calls compute directly, so the counters and onMiss
                // are not touched, and a prefetch cannot trigger another one.
                if (!shared.map.containsKey(key)) {
                    compute(key, qx, qz);
                    computed++;
                }
            }
        }
        return computed;
    }

    /** Empties this thread's local map, for example after work whose quarts are not read again. */
    public void clearLocalL0() {
        l0.get().clear();
    }

    /** Makes this thread's look-ups of the quart return the biome, until cleared. */
    public static void setLocalOverride(int qx, int qz, BiomeType biome) {
        OVERRIDES.get().put(QuartCache.pack(qx, qz), biome);
    }

    public static void clearLocalOverrides() {
        OVERRIDES.get().clear();
    }

    /** Opens this thread's scope: warmed bounds, then adaptive bounds, each minQx, minQz, maxQx, maxQz. */
    public static void beginAdaptivePrefetchScope(int warmedMinQx, int warmedMinQz, int warmedMaxQx, int warmedMaxQz,
                                                  int adaptiveMinQx, int adaptiveMinQz, int adaptiveMaxQx,
                                                  int adaptiveMaxQz) {
        SCOPE.set(new PrefetchScope(
                new int[] {warmedMinQx, warmedMinQz, warmedMaxQx, warmedMaxQz},
                new int[] {adaptiveMinQx, adaptiveMinQz, adaptiveMaxQx, adaptiveMaxQz}));
    }

    /** Closes this thread's scope and returns what it saw ({@code none()} without a scope). */
    public static AdaptivePrefetchStats endAdaptivePrefetchScope() {
        PrefetchScope s = SCOPE.get();
        // Removed rather than only read, so a pooled thread does not carry the scope into its next
        // task.
        SCOPE.remove();
        if (s == null) {
            return AdaptivePrefetchStats.none();
        }
        return new AdaptivePrefetchStats(s.triggered, s.triggerQx, s.triggerQz, s.misses, s.prefetched, s.missesAfter);
    }

    public long getHits() {
        return shared.getHits();
    }

    public long getMisses() {
        return shared.getMisses();
    }

    private BiomeType compute(long key, int qx, int qz) {
        BiomeType biome = noiseFunction.apply(qx, qz);
        // The shared map cannot hold null; such a quart is simply computed again next time.
        if (biome != null) {
            shared.map.put(key, biome);
        }
        return biome;
    }

    private void onMiss(int qx, int qz) {
        PrefetchScope s = SCOPE.get();
        // Misses inside the warmed bounds are expected and are not counted.
        if (s == null || (qx >= s.warmed[0] && qz >= s.warmed[1] && qx <= s.warmed[2] && qz <= s.warmed[3])) {
            return;
        }
        if (s.triggered) {
            s.missesAfter++;
        } else if (++s.misses == ADAPTIVE_TRIGGER_MISSES) {
            s.triggered = true;
            s.triggerQx = qx;
            s.triggerQz = qz;
            int[] a = s.adaptive;
            // The adaptive bounds are filled on this thread, inside the look-up that triggered
            // them.
            s.prefetched = batchPopulateQuartBounds(a[0], a[1], a[2], a[3]);
        }
    }
}
