/*
 * Exercises ChunkCleanupEngine and the cache set against a noise function built from string rows,
 * counting every noise evaluation in noiseCalls. Most tests read chunk (0, 0) through the noise
 * cache, run the cleanup or its pre-step, and check the replaced letters, correction counts and
 * cache hit or eviction counts. The remaining tests fill the noise cache directly to check
 * trimming, eviction and adaptive prefetch. Noise overrides set by the pre-step are static state,
 * so they are cleared after each test.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.AlgorithmCacheSet;
import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.cache.QuartCache;
import com.qualetia.algorithm.types.BiomeData;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cleanup rule and the caches, driven as the cleaner and the warming workers drive them, over a
 * hand-made quart map: rows are quart z from 0, columns quart x from 0, letters are biomes, and
 * every quart outside the rows is biome a.
 */
class ChunkCleanupEngineTest {

    private static final BiomeRegistry REGISTRY = new BiomeRegistry(List.of("t:a", "t:b", "t:c", "t:d"));
    /**
     * The b region covers (0,0), (1,0), (0,1) and (1,1), four quarts; the c region covers (3,1),
     * (3,2) and (2,2), three quarts.
     */
    private static final String[] SIZES = {"bbaa", "bbac", "aacc"};

    /**
     * Lets the prefetch test prove each quart was computed exactly once.
     */
    private final AtomicInteger noiseCalls = new AtomicInteger();

    /**
     * Without this, overrides installed by the pre-step test would change what later tests on the
     * same thread read from the noise cache.
     */
    @AfterEach
    void clearThreadState() {
        NoiseCache.clearLocalOverrides();
    }

    private static BiomeType biome(char c) {
        return REGISTRY.getOrNull("t:" + c);
    }

    private AlgorithmCacheSet caches(int noiseMax, String... rows) {
        // Negative and out-of-range coordinates also fall to biome a, so cache fills can run past
        // the map.
        return new AlgorithmCacheSet(new Caches((qx, qz) -> {
            noiseCalls.incrementAndGet();
            boolean inside = qz >= 0 && qz < rows.length && qx >= 0 && qx < rows[qz].length();
            return biome(inside ? rows[qz].charAt(qx) : 'a');
        }, noiseMax, 1000, 1000));
    }

    /** Chunk (0, 0) as generated: the noise biomes, as WarmingTiers reads them. */
    private static Chunk chunkFromNoise(AlgorithmCacheSet caches) {
        BiomeData data = new BiomeData();
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                data.setBiome(x, z, caches.getNoise().getBiome(x, z));
            }
        }
        return new Chunk(0, 0, data);
    }

    private static char at(Chunk chunk, int x, int z) {
        // Ids have the form "t:" plus a letter, so index 2 is the letter.
        return chunk.getBiomeData().getBiomeOrNull(x, z).getMinecraftId().charAt(2);
    }

    @Test
    void smallPatchTakesTheBorderingBiomeAndTheRestOfEachRegionCostsOneLookUp() {
        // Biome b covers only (1,1) and (2,1), two quarts against a threshold of 100, so both are
        // corrected to a.
        AlgorithmCacheSet caches = caches(1000, "aaaa", "abba");
        Chunk chunk = chunkFromNoise(caches);

        var result = ChunkCleanupEngine.process(chunk, caches, new AlgorithmConfig(100, Map.of()));

        assertEquals(2, result.correctionCount());
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                assertEquals('a', at(result.chunk(), x, z), "quart " + x + "," + z);
            }
        }
        // The first quart of each region fills it; the other 13 a and 1 b quarts are cache hits.
        assertEquals(13, caches.getStability().getHits());
        assertEquals(1, caches.getWidth().getHits());
    }

    @Test
    void regionOfExactlyTheThresholdStaysAndOneQuartFewerIsReplaced() {
        AlgorithmCacheSet caches = caches(1000, SIZES);
        Chunk chunk = chunkFromNoise(caches);

        // With threshold 4 the four-quart b region stays and the three c quarts go, giving 3
        // corrections.
        var result = ChunkCleanupEngine.process(chunk, caches, new AlgorithmConfig(4, Map.of()));

        assertEquals(3, result.correctionCount());
        assertEquals('b', at(chunk, 1, 1));
        assertEquals('a', at(chunk, 3, 1));
        assertEquals('a', at(chunk, 2, 2));
    }

    @Test
    void perBiomeThresholdOverridesTheBase() {
        AlgorithmCacheSet caches = caches(1000, SIZES);
        Chunk chunk = chunkFromNoise(caches);

        // Per-biome values win: c needs only 3, so it stays, while b needs 5, so its four quarts
        // are replaced.
        var result = ChunkCleanupEngine.process(chunk, caches,
                new AlgorithmConfig(4, Map.of(biome('c'), 3, biome('b'), 5)));

        assertEquals(4, result.correctionCount());
        assertEquals('a', at(chunk, 1, 1));
        assertEquals('c', at(chunk, 3, 1));
    }

    @Test
    void replacementIsTheMostFrequentBorderWithTiesToTheLowerId() {
        AlgorithmCacheSet caches = caches(1000, "abaa", "cdca", "aaca", "abdb", "aaca");
        Chunk chunk = chunkFromNoise(caches);

        // Threshold 2 makes both single-quart d regions, at (1,1) and (2,3), too small.
        ChunkCleanupEngine.process(chunk, caches, new AlgorithmConfig(2, Map.of()));

        // Two c contacts beat one b and one a; two b against two c go to b, the lower id.
        assertEquals('c', at(chunk, 1, 1));
        assertEquals('b', at(chunk, 2, 3));
    }

    @Test
    void mismatchedQuartSeedsItsOwnFillWithoutTeachingTheCaches() {
        AlgorithmCacheSet caches = caches(1000, "aaaa", "aaab", "aaab");
        Chunk chunk = chunkFromNoise(caches);
        // Only the chunk's data changes; the noise still says a at (2,1), which makes that quart a
        // mismatch.
        chunk.getBiomeData().setBiome(2, 1, biome('b'));

        ChunkCleanupEngine.process(chunk, caches, new AlgorithmConfig(3, Map.of()));

        // (2,1) plus the noise b below it reach 3; the noise b region alone has 2, whichever is first.
        assertEquals('b', at(chunk, 2, 1));
        assertEquals('a', at(chunk, 3, 1));
        assertEquals('a', at(chunk, 3, 2));
    }

    @Test
    void preStepOverridesMismatchedQuartsWhichAreDecidedWithoutTouchingTheSharedCaches() {
        AlgorithmCacheSet caches = caches(1000, "aaaa", "aaab");
        Chunk chunk = chunkFromNoise(caches);
        chunk.getBiomeData().setBiome(1, 1, biome('b'));
        chunk.getBiomeData().setBiome(2, 1, biome('b'));
        chunk.getBiomeData().setBiome(0, 3, biome('c'));
        AlgorithmConfig config = new AlgorithmConfig(3, Map.of());

        // The three quarts set by hand differ from the noise, and no other quarts do.
        LongOpenHashSet mismatches = ChunkCleanupEngine.applyPreStep(chunk, caches, config).samplerMismatchQuarts();

        assertEquals(3, mismatches.size());
        assertTrue(mismatches.contains(QuartCache.pack(1, 1)) && mismatches.contains(QuartCache.pack(2, 1))
                && mismatches.contains(QuartCache.pack(0, 3)));
        // Under the overrides (1,1) and (2,1) join the noise b at (3,1): three quarts, kept.
        assertNull(ChunkCleanupEngine.processMismatchedQuart(1, 1, caches, config));
        // Quart (0,3) is a lone c, one quart against a threshold of 3, so it becomes the
        // surrounding a.
        assertEquals(biome('a'), ChunkCleanupEngine.processMismatchedQuart(0, 3, caches, config));
        // Both caches stay empty, so mismatch decisions leave nothing behind for ordinary quarts.
        assertEquals(0, caches.getStability().size() + caches.getWidth().size());
        NoiseCache.clearLocalOverrides();
        // Once the overrides are cleared, the noise cache reports the unmodified biome again.
        assertEquals(biome('a'), caches.getNoise().getBiome(1, 1));
    }

    /**
     * Uses containsKey, so counting never computes or caches a quart.
     */
    private static int cached(NoiseCache noise, int minQx, int maxQx, int maxQz) {
        int n = 0;
        for (int qx = minQx; qx <= maxQx; qx++) {
            for (int qz = 0; qz <= maxQz; qz++) {
                n += noise.containsKey(qx, qz) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void checkThresholdsCutsAnOverfullCacheBack() {
        AlgorithmCacheSet caches = caches(100);
        // This fills 20 by 20, or 400, quarts against a noise maximum of 100.
        caches.getNoise().batchPopulateQuartBounds(0, 0, 19, 19);

        caches.checkThresholds();

        int left = cached(caches.getNoise(), 0, 19, 19);
        assertTrue(left > 0 && left < 100, "left " + left);
        // Every populated quart that is gone was counted as an eviction.
        assertEquals(400 - left, caches.getEvictionCount());
    }

    @Test
    void trimFarFromDropsOnlyEntriesFarFromEveryPlayerOnceNearTheMaximum() {
        AlgorithmCacheSet caches = caches(100);
        AtomicInteger asked = new AtomicInteger();
        List<AlgorithmCacheSet.PlayerChunkPosition> player = List.of(new AlgorithmCacheSet.PlayerChunkPosition(0, 0));
        // 5 by 10, or 50, quarts sit below the maximum, so the position supplier must not be
        // called.
        caches.getNoise().batchPopulateQuartBounds(0, 0, 4, 9);
        caches.trimFarFrom(() -> {
            asked.incrementAndGet();
            return player;
        });
        assertEquals(0, asked.get(), "positions are not needed below the maximum");
        // Another 50 quarts, far from the player, bring the cache to the maximum.
        caches.getNoise().batchPopulateQuartBounds(10_000, 0, 10_004, 9);

        caches.trimFarFrom(() -> player);

        // Only the 50 quarts near the player survive the trim.
        assertEquals(50, cached(caches.getNoise(), 0, 4, 9));
        assertEquals(0, cached(caches.getNoise(), 10_000, 10_004, 9));
        assertEquals(50, caches.getEvictionCount());
    }

    @Test
    void adaptivePrefetchPopulatesTheAdaptiveBoundsOnceInsideAScope() {
        NoiseCache noise = caches(10_000).getNoise();
        // The last four bounds run from -20 to 23 on each axis, a box of 44 by 44 quarts.
        NoiseCache.beginAdaptivePrefetchScope(0, 0, 3, 3, -20, -20, 23, 23);
        for (int qz = -20; qz <= 23; qz++) {
            // Walking down qx 10 misses quart by quart until prefetch triggers, so the trigger
            // quart is the one reached on the last counted miss.
            noise.getBiome(10, qz);
        }
        noise.getBiome(100, 0);
        NoiseCache.AdaptivePrefetchStats stats = NoiseCache.endAdaptivePrefetchScope();

        assertTrue(stats.triggered());
        assertEquals(10, stats.triggerQx());
        assertEquals(-20 + stats.triggerMisses() - 1, stats.triggerQz());
        // Prefetch computed the rest of the box, leaving out the quarts already missed on the way.
        assertEquals(44 * 44 - stats.triggerMisses(), stats.prefetchedQuarts());
        // Only the quart outside the adaptive bounds missed afterwards, and every quart was computed once.
        assertEquals(1, stats.missesAfterPrefetch());
        // The box is computed once per quart, plus the single quart at (100, 0).
        assertEquals(44 * 44 + 1, noiseCalls.get());
        // The scope has already ended, so a second end reports no trigger.
        assertFalse(NoiseCache.endAdaptivePrefetchScope().triggered());
    }
}
