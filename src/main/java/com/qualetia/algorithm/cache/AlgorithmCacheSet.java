package com.qualetia.algorithm.cache;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * The caches the engine uses, shared by the cleaner on the server thread and the warming workers,
 * with their eviction: a hard cut when a cache is over its maximum, and a trim of entries far from
 * every player when a cache is near it.
 */
public final class AlgorithmCacheSet {

    /**
     * Entries within this many chunks of a player survive a trim: it covers the noise warming
     * radius (view distance + 3 + the adaptive radius) at the largest view distance, plus fills
     * reaching past it.
     */
    private static final int TRIM_RADIUS_CHUNKS = 64;

    private final Caches caches;
    private final List<QuartCache> all;
    private final AtomicLong evictions = new AtomicLong();
    private final AtomicBoolean trimming = new AtomicBoolean();

    /** A player's chunk position, the reference of {@link #trimFarFrom}. */
    public record PlayerChunkPosition(int chunkX, int chunkZ) {
    }

    public AlgorithmCacheSet(Caches caches) {
        this.caches = caches;
        // Only the noise cache's shared map is evicted; its thread-local maps are not in this
        // list.
        this.all = List.of(caches.noise.shared, caches.stability, caches.width);
    }

    public NoiseCache getNoise() {
        return caches.noise;
    }

    public StabilityCache getStability() {
        return caches.stability;
    }

    public WidthCache getWidth() {
        return caches.width;
    }

    /** Cuts every cache that is over its maximum back below it. */
    public void checkThresholds() {
        for (QuartCache cache : all) {
            // Each cutBack returns how many entries it removed, so the counter sums over caches
            // and calls.
            evictions.addAndGet(cache.cutBack());
        }
    }

    /** Entries removed so far by cuts and trims. */
    public long getEvictionCount() {
        return evictions.get();
    }

    /**
     * When a cache is near its maximum, removes its entries far from every player. Positions are
     * only fetched then, so calling this after every warming task stays cheap; a call while
     * another thread trims returns at once.
     */
    public void trimFarFrom(Supplier<List<PlayerChunkPosition>> players) {
        // needsTrim is checked before the flag, so the usual call writes nothing. The flag lets
        // only one thread trim at a time.
        if (all.stream().noneMatch(QuartCache::needsTrim) || !trimming.compareAndSet(false, true)) {
            return;
        }
        try {
            // The supplier runs only when some cache needs a trim.
            List<PlayerChunkPosition> positions = players.get();
            // Without any known player, every entry would count as far: keep them instead.
            if (positions.isEmpty()) {
                return;
            }
            for (QuartCache cache : all) {
                if (cache.needsTrim()) {
                    evictions.addAndGet(cache.trimFar(positions, TRIM_RADIUS_CHUNKS));
                }
            }
        } finally {
            // Released in finally, so an empty position list or a throwing supplier does not leave
            // trimming set.
            trimming.set(false);
        }
    }
}
