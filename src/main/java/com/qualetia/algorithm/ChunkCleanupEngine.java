package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.AlgorithmCacheSet;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.cache.QuartCache;
import com.qualetia.algorithm.types.BiomeData;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

/**
 * The cleanup rule: a quart of biome b is kept when its 4-connected region of b, over the noise
 * biomes, has at least threshold(b) quarts, and is otherwise replaced by the biome that borders
 * the region most often (ties to the lower id).
 *
 * <p>Regions are read from the noise cache only, never from cleaned chunks, so a quart's answer
 * does not depend on the order in which chunks are cleaned, and warming workers and the cleaner
 * agree. The fill stops at the threshold, so a large region costs at most threshold quarts, and
 * every quart it visited is recorded in the stability or width cache, so the rest of the region
 * costs one look-up.</p>
 */
public final class ChunkCleanupEngine {

    /**
     * The direction order decides which quarts a fill visits before it stops at the threshold, not
     * whether it reaches it.
     */
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};

    private ChunkCleanupEngine() {
    }

    /** The cleaned chunk (the same instance, rewritten in place) and how many quarts were replaced. */
    public record ProcessResult(Chunk chunk, int correctionCount) {
    }

    /** Quarts, packed as {@link QuartCache#pack}, whose chunk biome differs from the noise biome. */
    public record PreStepResult(LongOpenHashSet samplerMismatchQuarts) {
    }

    /** A fill's outcome: the visited quarts, whether they reached the threshold, else the replacement. */
    private record Region(LongArrayList quarts, boolean reached, BiomeType replacement) {
    }

    /** Cleans the chunk's 16 quarts in place. */
    public static ProcessResult process(Chunk chunk, AlgorithmCacheSet caches, AlgorithmConfig config) {
        BiomeData data = chunk.getBiomeData();
        int corrections = 0;
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                BiomeType biome = data.getBiomeOrNull(lx, lz);
                // An unset quart is neither cleaned nor counted.
                if (biome == null) {
                    continue;
                }
                // Quart coordinates are chunk * 4 + local: chunk -1 with local 3 gives quart -1.
                int qx = chunk.getChunkX() * 4 + lx;
                int qz = chunk.getChunkZ() * 4 + lz;
                // Fills read the noise cache, not the chunk, so replacements already written into
                // this chunk do not change later answers in the same loop.
                BiomeType replacement = replacementFor(qx, qz, biome, caches, config);
                if (replacement != null) {
                    data.setBiome(lx, lz, replacement);
                    corrections++;
                }
                if (DebugTrace.isTarget(qx, qz)) {
                    DebugTrace.log("[ENGINE] quart(" + qx + "," + qz + ") biome=" + biome.getMinecraftId()
                            + " replacement=" + (replacement != null ? replacement.getMinecraftId() : "none"));
                }
            }
        }
        return new ProcessResult(chunk, corrections);
    }

    /**
     * Finds the chunk's quarts whose biome differs from the noise cache's and makes this thread's
     * noise look-ups return the chunk's biome there, for {@link #processMismatchedQuart}. The
     * caller clears the overrides with {@link NoiseCache#clearLocalOverrides()} when done.
     */
    public static PreStepResult applyPreStep(Chunk chunk, AlgorithmCacheSet caches, AlgorithmConfig config) {
        BiomeData data = chunk.getBiomeData();
        LongOpenHashSet mismatches = new LongOpenHashSet();
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                BiomeType biome = data.getBiomeOrNull(lx, lz);
                int qx = chunk.getChunkX() * 4 + lx;
                int qz = chunk.getChunkZ() * 4 + lz;
                // getBiome already returns this thread's overrides, so overrides left over from an
                // earlier call would hide mismatches at those quarts.
                if (biome != null && caches.getNoise().getBiome(qx, qz) != biome) {
                    mismatches.add(QuartCache.pack(qx, qz));
                    NoiseCache.setLocalOverride(qx, qz, biome);
                }
            }
        }
        return new PreStepResult(mismatches);
    }

    /**
     * Applies the rule to one quart as this thread's overrides show the world; returns the
     * replacement, or {@code null} when the region reaches its threshold. Nothing is cached: the
     * overrides make these regions differ from the noise regions the shared caches describe.
     */
    public static BiomeType processMismatchedQuart(int qx, int qz, AlgorithmCacheSet caches, AlgorithmConfig config) {
        // With the pre-step's overrides in place, this is the chunk's biome, not the noise biome.
        BiomeType biome = caches.getNoise().getBiome(qx, qz);
        return biome == null ? null : fill(qx, qz, biome, caches.getNoise(), config.getThreshold(biome)).replacement();
    }

    private static BiomeType replacementFor(int qx, int qz, BiomeType biome, AlgorithmCacheSet caches,
                                            AlgorithmConfig config) {
        NoiseCache noise = caches.getNoise();
        int threshold = config.getThreshold(biome);
        // A quart generated with another biome than its noise one still seeds a fill of its own
        // biome, but that region is not a noise region, so the caches neither answer nor learn it.
        if (noise.getBiome(qx, qz) != biome) {
            return fill(qx, qz, biome, noise, threshold).replacement();
        }
        if (caches.getStability().get(qx, qz) != null) {
            return null;
        }
        BiomeType known = caches.getWidth().get(qx, qz);
        if (known != null) {
            return known;
        }
        // A fill that falls short has explored its whole region, so every visited quart shares the
        // replacement. A fill that reached holds only region quarts, so all of them are stable.
        Region region = fill(qx, qz, biome, noise, threshold);
        QuartCache target = region.reached() ? caches.getStability() : caches.getWidth();
        BiomeType value = region.reached() ? biome : region.replacement();
        // A short region with no non-null neighbour has no replacement. Nothing is cached, and the
        // quart keeps its biome.
        if (value != null) {
            for (int i = 0; i < region.quarts().size(); i++) {
                target.put(region.quarts().getLong(i), value);
            }
        }
        return region.replacement();
    }

    /** Breadth-first fill of the biome from the quart over the noise biomes, up to threshold quarts. */
    private static Region fill(int qx, int qz, BiomeType biome, NoiseCache noise, int threshold) {
        // Only the seed and same-biome quarts enter seen, so a bordering quart is counted again
        // from each region quart it touches.
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayList quarts = new LongArrayList();
        // Each region-to-other-biome edge counts once, so a neighbour touching the region on two
        // sides weighs twice.
        Reference2IntOpenHashMap<BiomeType> borders = new Reference2IntOpenHashMap<>();
        long seed = QuartCache.pack(qx, qz);
        seen.add(seed);
        quarts.add(seed);
        // With a threshold of 1 or less, the seed alone reaches it and no neighbour is read.
        for (int i = 0; i < quarts.size() && quarts.size() < threshold; i++) {
            long quart = quarts.getLong(i);
            // Unpacks QuartCache.pack: x comes from the high 32 bits, z from the low 32 bits.
            int x = (int) (quart >> 32);
            int z = (int) quart;
            for (int d = 0; d < 4 && quarts.size() < threshold; d++) {
                long key = QuartCache.pack(x + DX[d], z + DZ[d]);
                if (seen.contains(key)) {
                    continue;
                }
                BiomeType neighbour = noise.getBiome(x + DX[d], z + DZ[d]);
                if (neighbour == biome) {
                    seen.add(key);
                    quarts.add(key);
                } else if (neighbour != null) {
                    borders.addTo(neighbour, 1);
                }
            }
        }
        // A fill that reached has only partial border counts, which is why they are not used.
        if (quarts.size() >= threshold) {
            return new Region(quarts, true, null);
        }
        BiomeType best = null;
        int bestCount = 0;
        for (Reference2IntMap.Entry<BiomeType> e : borders.reference2IntEntrySet()) {
            int count = e.getIntValue();
            // The first entry always beats bestCount 0, so best is set before the id comparison
            // reads it. With no borders, best stays null.
            if (count > bestCount || (count == bestCount && e.getKey().getId() < best.getId())) {
                best = e.getKey();
                bestCount = count;
            }
        }
        return new Region(quarts, false, best);
    }
}
