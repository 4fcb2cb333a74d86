package com.qualetia.cleaner;

import com.qualetia.algorithm.ChunkCleanupEngine;
import com.qualetia.algorithm.DebugTrace;
import com.qualetia.algorithm.api.ChunkProcessingListener;
import com.qualetia.algorithm.api.ChunkProcessingListenerRegistry;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.cleaner.jfr.BiomeChunkCacheHit;
import com.qualetia.cleaner.jfr.BiomeChunkCacheMiss;
import com.qualetia.cleaner.warmup.BoundedPreparedChunkStore;
import com.qualetia.cleaner.warmup.PreparedChunkResult;
import com.qualetia.cleaner.warmup.RangeWarmupPolicy;
import com.qualetia.cleaner.warmup.WarmupState;
import com.qualetia.cleaner.warmup.WarmupStats;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Main entry point for biome cleanup of a chunk.
 *
 * <h3>Processing paths</h3>
 * <ul>
 *   <li><b>Fast path:</b> a prepared result for the chunk is consumed from the context's
 *       prepared chunk store, patched for sampler mismatches and applied.</li>
 *   <li><b>Slow path:</b> the chunk is sampled from its palette, the cleanup algorithm is run
 *       and its result is applied back to the chunk.</li>
 * </ul>
 *
 * <h3>Caching</h3>
 * Contexts are cached by BiomeSource identity (via {@link GeneratorContextFactory}), so the
 * algorithm caches persist across chunk processing.
 *
 * <h3>Error Handling</h3>
 * Fail-soft: errors are logged but don't crash the server.
 *
 * @see GeneratorContextFactory
 */
public final class CleanerProcessor {

    private static final GeneratorContextFactory CONTEXT_FACTORY = new GeneratorContextFactory();

    /** Warmup stats to record cache metrics into, or {@code null} if not set. */
    private static volatile WarmupStats warmupStats;

    /** All connected player chunk positions for JFR chunk distance computation. */
    private static volatile List<int[]> allPlayerChunkPositions = List.of();

    private CleanerProcessor() {
        // Static utility class
    }

    /**
     * Sets the warmup stats reference used for cache metrics.
     */
    public static void setWarmupStats(WarmupStats stats) {
        warmupStats = stats;
    }

    /**
     * Gets the warmup stats, or {@code null} if none are set.
     */
    public static WarmupStats getWarmupStats() {
        return warmupStats;
    }

    /**
     * Sets all connected player chunk positions for JFR distance computation.
     */
    public static void setAllPlayerChunkPositions(List<int[]> positions) {
        allPlayerChunkPositions = positions;
    }

    /**
     * Gets all connected player chunk positions.
     * Each entry is {@code [chunkX, chunkZ]}.
     */
    public static List<int[]> getAllPlayerChunkPositions() {
        return allPlayerChunkPositions;
    }

    /**
     * Computes Chebyshev distance from a chunk to the nearest connected player.
     * Returns -1 if no players are connected.
     */
    private static int chunkDistanceFromPlayer(int chunkX, int chunkZ) {
        // Reads the volatile field once so the whole loop works on one list even if another thread
        // swaps it in mid-call.
        List<int[]> positions = allPlayerChunkPositions;
        if (positions.isEmpty()) {
            return -1;
        }
        // With at least one position present, the loop always lowers this below MAX_VALUE, so the
        // sentinel never escapes.
        int minDist = Integer.MAX_VALUE;
        for (int[] pos : positions) {
            // Chebyshev distance in chunks: a chunk at (10, 3) with a player at (7, 8) is max(3,
            // 5) = 5 away.
            int dist = Math.max(Math.abs(chunkX - pos[0]), Math.abs(chunkZ - pos[1]));
            if (dist < minDist) {
                minDist = dist;
            }
        }
        return minDist;
    }

    /**
     * Reads 4×4 biomes directly from the chunk's palette container.
     */
    private static BiomeType[][] readBiomesFromPalette(ChunkAccess chunk, GeneratorContext context) {
        BiomeType[][] out = new BiomeType[4][4];
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                out[lx][lz] = ChunkBiomeSampler.getOriginalBiomeAt(chunk, lx, lz, context);
            }
        }
        return out;
    }

    /**
     * Reads 4×4 biomes for a chunk from the context's noise cache.
     */
    private static BiomeType[][] readFlattenedBiomes(int chunkX, int chunkZ, GeneratorContext context) {
        BiomeType[][] out = new BiomeType[4][4];
        int baseQx = chunkX * 4;
        int baseQz = chunkZ * 4;
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                out[lx][lz] = context.algorithmCaches().getNoise().getBiome(baseQx + lx, baseQz + lz);
            }
        }
        return out;
    }

    /**
     * Processes a chunk for biome cleanup.
     * Checks the prepared chunk store first, falls back to normal processing on a miss.
     *
     * @param generator   the chunk generator (used to get/create persistent context)
     * @param chunk       the chunk to process (modified in place)
     * @param randomState the random state for biome sampling
     */
    public static void process(ChunkGenerator generator, ChunkAccess chunk, RandomState randomState) {
        try {
            // Get or create persistent context for this generator
            GeneratorContext context = CONTEXT_FACTORY.getOrCreate(generator, chunk, randomState);

            int chunkX = chunk.getPos().x;
            int chunkZ = chunk.getPos().z;
            // Snapshot of the volatile stats so every null check and record call below uses the
            // same instance.
            WarmupStats stats = warmupStats;
            ChunkProcessingListener listener = ChunkProcessingListenerRegistry.get();

            // Removes the warming entry on every call, hit or miss, so it is only ever classified
            // once per chunk.
            var warmingResult = WarmupState.getInstance().checkAndRemoveWarming(chunkX, chunkZ);

            Optional<PreparedChunkResult> prepared;
            // When prepared results are allowed outright the palette read is skipped; otherwise
            // the palette decides and a refused chunk leaves its entry in the store unconsumed.
            if (RangeWarmupPolicy.preparedResultsAllowed(context.algorithmConfig())) {
                prepared = context.preparedChunks().consume(chunkX, chunkZ);
            } else {
                // Pre-check palette biomes before consuming the entry
                BiomeType[][] palette = readBiomesFromPalette(chunk, context);
                prepared = RangeWarmupPolicy.preparedResultsAllowedForChunk(context.algorithmConfig(), palette)
                        ? context.preparedChunks().consume(chunkX, chunkZ)
                        : Optional.empty();
            }
            if (prepared.isPresent()) {
                PreparedChunkResult result = prepared.get();

                if (stats != null) {
                    stats.recordReplacementCacheHit();
                }

                // Notify listener of pre-clean state before applying replacements
                if (listener != null) {
                    // Prefers the biomes captured when the result was prepared, falling back to
                    // the noise cache only when the result carries none.
                    BiomeType[][] flattened = result.originalBiomes() != null
                            ? result.originalBiomes()
                            : readFlattenedBiomes(chunkX, chunkZ, context);
                    listener.onPreCleanFlattened(chunkX, chunkZ, flattened);
                    listener.onPreClean(chunkX, chunkZ, readBiomesFromPalette(chunk, context));
                }

                // Lead time from prepared result completion to this point
                long leadTimeNs = 0;
                // A fully warmed result takes precedence over the warming record; lead time is
                // measured from when the result was completed.
                if (result.fullyWarmed()) {
                    leadTimeNs = System.nanoTime() - result.completedAtNs();
                    if (stats != null) {
                        stats.recordWarmingHit(leadTimeNs);
                        stats.recordFullTierHit();
                    }
                } else if (warmingResult != null && warmingResult.completed()) {
                    if (stats != null) {
                        stats.recordWarmingHit(warmingResult.timeNs());
                        stats.recordFullTierHit();
                    }
                    leadTimeNs = warmingResult.timeNs();
                } else if (warmingResult != null && stats != null) {
                    // Warming in progress, not yet completed
                    stats.recordWarmingHit(0);
                    stats.recordFullTierHit();
                }
                if (stats != null) {
                    stats.recordEntryUsed();
                }

                // Patching runs before the hit event and the apply so both see the corrected
                // replacement set.
                SamplerMismatchPatchResult patchResult = maybePatchSamplerMismatches(
                        chunk, chunkX, chunkZ, result, context);
                PreparedChunkResult applied = patchResult.result();

                // JFR event: cache hit
                BiomeChunkCacheHit hitEvent = new BiomeChunkCacheHit();
                hitEvent.chunkX = chunkX;
                hitEvent.chunkZ = chunkZ;
                hitEvent.hadReplacements = applied.hasReplacements();
                hitEvent.leadTimeNs = leadTimeNs;
                hitEvent.chunkDistance = chunkDistanceFromPlayer(chunkX, chunkZ);
                hitEvent.samplerMismatchPatches = patchResult.mismatchCount();
                hitEvent.samplerMismatchReplacementPatches = patchResult.replacementCount();
                hitEvent.samplerMismatchPatchDurationNs = patchResult.durationNs();

                if (hitEvent.shouldCommit()) {
                    hitEvent.commit();
                }

                // A result with no replacements (before or after patching) leaves the chunk
                // untouched.
                if (applied.hasReplacements()) {
                    ChunkReplacementApplier.applyPreparedResult(chunk, applied, context);
                }

                if (DebugTrace.enabled()) traceFastPath(chunk, chunkX, chunkZ, context, applied);

                if (listener != null) {
                    listener.onPostClean(chunkX, chunkZ, readBiomesFromPalette(chunk, context));
                    // Recomputed after the apply, so it can exceed leadTimeNs; clamped at 0 and
                    // converted from nanoseconds to microseconds.
                    long leadUs = result.fullyWarmed() ? Math.max(0L, (System.nanoTime() - result.completedAtNs()) / 1_000L) : 0L;
                    listener.onChunkComplete(chunkX, chunkZ, 1, 3, 0, leadUs);
                }

                return;
            }

            // Cache MISS — record it
            if (stats != null) {
                stats.recordReplacementCacheMiss();
            }

            // Classify warming pathway
            int warmingState; // 0=none, 1=late, 2=completed
            if (warmingResult != null) {
                if (warmingResult.completed()) {
                    warmingState = 2;
                    if (stats != null) {
                        stats.recordWarmingMiss();
                        stats.recordFullTierMiss();
                    }
                } else {
                    warmingState = 1;
                    if (stats != null) {
                        stats.recordWarmingLate(warmingResult.timeNs());
                        stats.recordFullTierMiss();
                    }
                }
            } else {
                warmingState = 0;
                if (stats != null) {
                    stats.recordWarmingMiss();
                    stats.recordFullTierMiss();
                }
            }

            // Noise tier probe: check if all 16 noise values for this chunk are cached
            NoiseCache noiseCache = context.algorithmCaches().getNoise();
            // Quart coordinates: a chunk is 4×4 quarts, so chunk (2, -1) covers qx 8..11 and qz
            // -4..-1.
            int baseQx = chunkX * 4;
            int baseQz = chunkZ * 4;
            int preWarmed = 0;
            for (int lx = 0; lx < 4; lx++) {
                for (int lz = 0; lz < 4; lz++) {
                    if (noiseCache.containsKey(baseQx + lx, baseQz + lz)) {
                        preWarmed++;
                    }
                }
            }
            if (stats != null) {
                // Only a full 16 of 16 cached quarts counts as a noise tier hit; any partial count
                // is a miss.
                if (preWarmed == 16) {
                    stats.recordNoiseTierHit();
                } else {
                    stats.recordNoiseTierMiss();
                }
                stats.recordNoiseCacheProbe(preWarmed, 16);
            }

            // JFR event: cache miss (measures total miss processing cost)
            BiomeChunkCacheMiss missEvent = new BiomeChunkCacheMiss();
            // Started before store inspection and the slow path so the event duration covers the
            // whole miss cost.
            missEvent.begin();
            missEvent.chunkX = chunkX;
            missEvent.chunkZ = chunkZ;
            // A completed warming that still misses means its prepared entry was dropped, so it is
            // labelled EVICTED.
            if (warmingResult != null && warmingResult.completed()) {
                missEvent.warmingState = "EVICTED";
            } else if (warmingResult != null) {
                missEvent.warmingState = "LATE";
            } else {
                missEvent.warmingState = "MISS";
            }
            missEvent.noisePreWarmedQuarts = preWarmed;

            // Store metrics are only available from the bounded implementation; other stores leave
            // these fields at their defaults.
            if (context.preparedChunks() instanceof BoundedPreparedChunkStore bounded) {
                missEvent.preparedStoreSize = bounded.size();
                missEvent.preparedStoreHighWaterMark = bounded.highWaterMark();
                missEvent.preparedStoreCapacity = bounded.capacity();
                missEvent.preparedStoreOverflowEvictions = bounded.overflowEvictionCount();
                bounded.evictionInfo(chunkX, chunkZ).ifPresent(info -> {
                    long nowNs = System.nanoTime();
                    missEvent.preparedStoreEvictionAgeNs = info.ageAtEvictionNs();
                    // Clamped at 0 so the reported time since eviction is never negative.
                    missEvent.preparedStoreTimeSinceEvictionNs = Math.max(0, nowNs - info.evictedAtNs());
                });
            }

            // Normal processing path: sample chunk from palette
            long slowPathStartNs = System.nanoTime();
            Chunk algoChunk = ChunkBiomeSampler.sample(chunk, context.registry(), context.sampleQuartY());

            // Snapshot sampled biomes before the algorithm modifies them
            BiomeType[][] originalBiomes = new BiomeType[4][4];
            for (int x = 0; x < 4; x++) {
                for (int z = 0; z < 4; z++) {
                    originalBiomes[x][z] = algoChunk.getBiomeData().getBiomeOrNull(x, z);
                }
            }

            // Notify listener of pre-clean state
            if (listener != null) {
                listener.onPreCleanFlattened(chunkX, chunkZ, readFlattenedBiomes(chunkX, chunkZ, context));
                listener.onPreClean(chunkX, chunkZ, originalBiomes);
            }

            // Run algorithm
            var processResult = ChunkCleanupEngine.process(algoChunk, context.algorithmCaches(), context.algorithmConfig());

            // Apply modifications back to MC chunk
            ChunkReplacementApplier.applyAlgorithmResult(chunk, originalBiomes, algoChunk, context);

            if (DebugTrace.enabled()) traceSlowPath(chunk, chunkX, chunkZ, context, originalBiomes, algoChunk);

            if (listener != null) {
                listener.onPostClean(chunkX, chunkZ, readBiomesFromPalette(chunk, context));
                listener.onChunkComplete(chunkX, chunkZ, 0, warmingState, processResult.correctionCount(), 0);
            }

            if (stats != null) {
                // Measures sampling, algorithm and apply, excluding the hit/miss bookkeeping
                // above.
                stats.recordMissCost(System.nanoTime() - slowPathStartNs);
            }

            if (missEvent.shouldCommit()) {
                missEvent.commit();
            }
        } catch (Exception e) {
            // Fail-soft: log errors but don't crash the server
            CleanerMod.LOGGER.warn("Failed to clean chunk at ({}, {}): {}",
                    chunk.getPos().x, chunk.getPos().z, e.getMessage());
        }
    }

    /**
     * Clears all cached generator contexts and the dimension filter state.
     */
    public static void clearAllCaches() {
        CONTEXT_FACTORY.clear();
        DimensionFilter.clear();
    }

    /**
     * Gets the context factory.
     */
    public static GeneratorContextFactory getContextFactory() {
        return CONTEXT_FACTORY;
    }

    /**
     * Gets or creates the persistent cleaning context for the given generator and level.
     * Thread-safe: uses factory's internal synchronization.
     *
     * @param generator   the chunk generator
     * @param randomState the random state
     * @param level       the server level (used for dimension height calculation)
     * @return the persistent cleaning context
     */
    public static GeneratorContext getOrCreateContext(ChunkGenerator generator, RandomState randomState, ServerLevel level) {
        return CONTEXT_FACTORY.getOrCreate(generator, level, randomState);
    }

    /**
     * Patched prepared result plus counts and timing for the cache hit event.
     */
    private record SamplerMismatchPatchResult(
            PreparedChunkResult result,
            int mismatchCount,
            int replacementCount,
            long durationNs
    ) {
    }

    /**
     * Re-samples the chunk and replaces prepared entries for quarts where the pre-step sampler
     * disagrees; a result without original biomes is returned unchanged.
     */
    private static SamplerMismatchPatchResult maybePatchSamplerMismatches(
            ChunkAccess chunk,
            int chunkX,
            int chunkZ,
            PreparedChunkResult result,
            GeneratorContext context) {
        long startNs = System.nanoTime();
        if (result.originalBiomes() == null) {
            return new SamplerMismatchPatchResult(result, 0, 0, System.nanoTime() - startNs);
        }

        Chunk algoChunk = ChunkBiomeSampler.sample(chunk, context.registry(), context.sampleQuartY());
        var preStep = ChunkCleanupEngine.applyPreStep(algoChunk, context.algorithmCaches(), context.algorithmConfig());
        Int2ObjectOpenHashMap<BiomeType> patched = null;
        int mismatchCount = 0;
        int replacementCount = 0;

        try {
            LongOpenHashSet mismatches = preStep.samplerMismatchQuarts();
            // No mismatches means no copy is made and the original result is returned.
            if (mismatches != null && mismatches.size() > 0) {
                long[] scratch = new long[mismatches.size()];
                int n = mismatches.copyKeysTo(scratch);
                int baseQx = chunkX * 4;
                int baseQz = chunkZ * 4;

                for (int i = 0; i < n; i++) {
                    // Quart coordinates packed as (qx << 32) | qz
                    long packed = scratch[i];
                    // Arithmetic shift recovers a signed qx; the int cast keeps the low 32 bits as
                    // qz, so negative coordinates round-trip.
                    int qx = (int) (packed >> 32);
                    int qz = (int) packed;
                    mismatchCount++;
                    BiomeType replacement = ChunkCleanupEngine.processMismatchedQuart(
                            qx,
                            qz,
                            context.algorithmCaches(),
                            context.algorithmConfig());

                    // Copy-on-write: the prepared result's map is copied once, on the first
                    // mismatch only.
                    if (patched == null) {
                        patched = new Int2ObjectOpenHashMap<>(result.replacements());
                    }
                    int lx = qx - baseQx;
                    int lz = qz - baseQz;
                    // Local index is row-major on lx: quart (lx 2, lz 3) maps to key 11, matching
                    // the replacement map layout.
                    int localKey = lx * 4 + lz;
                    if (replacement != null) {
                        patched.put(localKey, replacement);
                        replacementCount++;
                    } else {
                        // A null replacement means the quart needs no change, so any prepared
                        // replacement for it is dropped.
                        patched.remove(localKey);
                    }

                    if (DebugTrace.enabled() && DebugTrace.isTarget(qx, qz)) {
                        BiomeType paletteBiome = algoChunk.getBiomeData().getBiomeOrNull(lx, lz);
                        DebugTrace.log("[FAST_PATH_PATCH] chunk(" + chunkX + "," + chunkZ + ") quart(" + qx + "," + qz + ")"
                                + " palette=" + (paletteBiome != null ? paletteBiome.getMinecraftId() : "null")
                                + " replacement=" + (replacement != null ? replacement.getMinecraftId() : "none"));
                    }
                }
            }
        } finally {
            NoiseCache.clearLocalOverrides();
            context.algorithmCaches().getNoise().clearLocalL0();
        }

        PreparedChunkResult patchedResult = patched != null ? result.withReplacements(patched) : result;
        return new SamplerMismatchPatchResult(
                patchedResult,
                mismatchCount,
                replacementCount,
                System.nanoTime() - startNs);
    }

    /**
     * Substitutes fallback text for a null biome in trace output.
     */
    private static String idOr(BiomeType biome, String fallback) {
        return biome != null ? biome.getMinecraftId() : fallback;
    }

    private static void traceFastPath(ChunkAccess chunk, int chunkX, int chunkZ,
                                      GeneratorContext context, PreparedChunkResult result) {
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                int wx = chunkX * 4 + lx;
                int wz = chunkZ * 4 + lz;
                if (DebugTrace.isTarget(wx, wz)) {
                    BiomeType paletteAtSample = ChunkBiomeSampler.getOriginalBiomeAt(chunk, lx, lz, context);
                    // Same lx * 4 + lz key layout as the patch step.
                    boolean quartReplaced = result.replacements().containsKey(lx * 4 + lz);
                    DebugTrace.log("[FAST_PATH] chunk(" + chunkX + "," + chunkZ + ") quart(" + wx + "," + wz + ")"
                            + " paletteAtSample=" + idOr(paletteAtSample, "unknown")
                            + " quartReplaced=" + quartReplaced
                            + " hadReplacements=" + result.hasReplacements()
                            + " replacementCount=" + result.replacements().size());
                }
            }
        }
    }

    private static void traceSlowPath(ChunkAccess chunk, int chunkX, int chunkZ,
                                      GeneratorContext context, BiomeType[][] originalBiomes,
                                      Chunk algoChunk) {
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                int wx = chunkX * 4 + lx;
                int wz = chunkZ * 4 + lz;
                if (DebugTrace.isTarget(wx, wz)) {
                    BiomeType algoResult = algoChunk.getBiomeData().getBiomeOrNull(lx, lz);
                    BiomeType paletteAfter = ChunkBiomeSampler.getOriginalBiomeAt(chunk, lx, lz, context);
                    DebugTrace.log("[SLOW_PATH] chunk(" + chunkX + "," + chunkZ + ") quart(" + wx + "," + wz + ")"
                            + " sampled=" + idOr(originalBiomes[lx][lz], "null")
                            + " algoResult=" + idOr(algoResult, "null")
                            + " paletteAfter=" + idOr(paletteAfter, "unknown"));
                }
            }
        }
    }
}
