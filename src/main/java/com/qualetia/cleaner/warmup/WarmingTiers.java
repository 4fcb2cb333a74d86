/*
 * Computes warming radii and runs the two warming tiers for a chunk. The noise tier only
 * batch-fills the noise cache. The full tier skips chunks already in the context's prepared store,
 * then fills the chunk's quarts and a one-chunk halo and checks eligibility with
 * RangeWarmupPolicy. After that it runs ChunkCleanupEngine inside an adaptive prefetch scope and
 * stores the biomes that changed as a PreparedChunkResult. Both radii grow with view distance, and
 * the noise radius exceeds the full radius by r.
 */
package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.ChunkCleanupEngine;
import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.types.BiomeData;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.cleaner.GeneratorContext;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public final class WarmingTiers {
    private static final int FULL_TIER_NOISE_HALO_CHUNKS = 1;

    private WarmingTiers() {}

    public record FullTierResult(
            int preWarmedQuarts,
            NoiseCache.AdaptivePrefetchStats adaptivePrefetchStats
    ) {
        /**
         * -1 as the quart count marks a skip, distinct from any real pre-warmed count, which is
         * zero or more.
         */
        static FullTierResult skipped() {
            return new FullTierResult(-1, NoiseCache.AdaptivePrefetchStats.none());
        }
    }

    /**
     * Finds the radius of a circle whose area is shapeFactor times the threshold in quarts, then
     * converts it to chunks rounding up. For example, threshold 100 and factor 3 give
     * sqrt(300/π)≈9.77 quarts, /4≈2.44, ceil 3 chunks.
     */
    public static int calculateR(int areaThreshold, int shapeFactor) {
        double rQuarts = Math.sqrt(((double) shapeFactor * areaThreshold) / Math.PI);
        return (int) Math.ceil(rQuarts / 4.0);
    }

    public static int fullWarmingRadius(int viewDistance) {
        return viewDistance + 3;
    }

    public static int noiseWarmingRadius(int viewDistance, int r) {
        // The noise tier reaches r chunks beyond the full tier.
        return viewDistance + 3 + r;
    }

    /** Tier 1: batch-populate the noise cache for the chunk. */
    public static void warmNoiseTier(int chunkX, int chunkZ, GeneratorContext context) {
        context.algorithmCaches().getNoise().batchPopulate(chunkX, chunkZ);
    }

    /**
     * Warms a chunk's 4x4 local quarts plus a one-chunk noise halo, runs the cleanup
     * engine on it and stores the resulting biome replacements as a prepared chunk.
     */
    public static FullTierResult warmFullTier(int chunkX, int chunkZ, GeneratorContext context) {
        // Returns before any noise work; put would also ignore a duplicate, but this check avoids
        // recomputing the chunk.
        if (context.preparedChunks().contains(chunkX, chunkZ)) {
            return FullTierResult.skipped();
        }

        long startNs = System.nanoTime();
        NoiseCache noiseCache = context.algorithmCaches().getNoise();
        int baseQuartX = chunkX * 4;
        int baseQuartZ = chunkZ * 4;
        int preWarmed = noiseCache.batchPopulate(chunkX, chunkZ);

        // The halo is 4 quarts on each side, so the bounds run from base-4 to base+7 inclusive, a
        // 12x12 quart square around the chunk's 4x4.
        int haloQuarts = FULL_TIER_NOISE_HALO_CHUNKS * 4;
        noiseCache.batchPopulateQuartBounds(
                baseQuartX - haloQuarts,
                baseQuartZ - haloQuarts,
                baseQuartX + 3 + haloQuarts,
                baseQuartZ + 3 + haloQuarts
        );

        BiomeData biomeData = new BiomeData();
        BiomeType[][] originalBiomes = new BiomeType[4][4];
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                BiomeType biome = noiseCache.getBiome(baseQuartX + lx, baseQuartZ + lz);
                biomeData.setBiome(lx, lz, biome);
                originalBiomes[lx][lz] = biome;
            }
        }
        // Eligibility is judged on the unprocessed biomes. An ineligible chunk reports its
        // pre-warmed count but stores no prepared result, so a later call warms it again.
        if (!RangeWarmupPolicy.fullTierWarmingAllowedForChunk(
                context.algorithmConfig(), originalBiomes)) {
            // Not eligible for full warming: drop the locally cached noise.
            noiseCache.clearLocalL0();
            return new FullTierResult(preWarmed, NoiseCache.AdaptivePrefetchStats.none());
        }

        Chunk algoChunk = new Chunk(chunkX, chunkZ, biomeData);
        int effectiveThreshold = RangeWarmupPolicy.effectiveThreshold(
                context.algorithmConfig().getSizeThreshold(),
                context.algorithmConfig()
        );
        // The radius is at least 1 chunk even for tiny thresholds.
        int adaptiveRadiusChunks = Math.max(1, calculateR(effectiveThreshold, PreprocessConfig.SHAPE_COVERAGE_FACTOR));
        int adaptiveRadiusQuarts = adaptiveRadiusChunks * 4;
        NoiseCache.AdaptivePrefetchStats adaptiveStats;
        NoiseCache.beginAdaptivePrefetchScope(
                baseQuartX - haloQuarts,
                baseQuartZ - haloQuarts,
                baseQuartX + 3 + haloQuarts,
                baseQuartZ + 3 + haloQuarts,
                baseQuartX - adaptiveRadiusQuarts,
                baseQuartZ - adaptiveRadiusQuarts,
                baseQuartX + 3 + adaptiveRadiusQuarts,
                baseQuartZ + 3 + adaptiveRadiusQuarts
        );
        // finally closes the scope even if the engine throws, and collects its stats.
        try {
            ChunkCleanupEngine.process(algoChunk, context.algorithmCaches(), context.algorithmConfig()).chunk();
        } finally {
            adaptiveStats = NoiseCache.endAdaptivePrefetchScope();
        }

        Int2ObjectOpenHashMap<BiomeType> replacements = new Int2ObjectOpenHashMap<>();
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                BiomeType original = originalBiomes[lx][lz];
                BiomeType processed = algoChunk.getBiomeData().getBiomeOrNull(lx, lz);
                if (original != null && processed != null && !original.equals(processed)) {
                    // Key is the local cell index 0–15 (lx=2, lz=3 gives 11). Only cells whose
                    // biome changed and is non-null on both sides are kept, so an unchanged chunk
                    // stores an empty map.
                    replacements.put(lx * 4 + lz, processed);
                }
            }
        }

        long completedNs = System.nanoTime();
        // If another thread stored this chunk after the contains check, the store keeps that
        // earlier result and drops this one.
        context.preparedChunks().put(new PreparedChunkResult(
                chunkX,
                chunkZ,
                replacements,
                originalBiomes,
                startNs,
                completedNs,
                true
        ));
        return new FullTierResult(preWarmed, adaptiveStats);
    }
}
