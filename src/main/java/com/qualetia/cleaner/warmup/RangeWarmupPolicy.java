package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.AlgorithmConfig;
import com.qualetia.algorithm.types.BiomeType;

/**
 * Limits warming to biomes whose threshold is within a fixed range. The noise warmed around a
 * chunk grows with the threshold, so a huge per-biome threshold would make warming scan far more
 * noise than its chunks are worth; chunks of such biomes are cleaned on the slow path instead.
 */
public final class RangeWarmupPolicy {

    /** In quarts: four times the default of 512, so the default and ordinary per-biome values fit. */
    public static final int RANGE_CAP = 2048;

    private RangeWarmupPolicy() {
    }

    /** The largest threshold in use, capped at {@link #RANGE_CAP}: what warming radii are sized for. */
    public static int effectiveThreshold(int sizeThreshold, AlgorithmConfig config) {
        // Example: a size threshold of 512 and one biome at 5000 give 2048. Radii stay bounded
        // even though chunks of that biome are never warmed in full.
        return Math.min(largest(sizeThreshold, config), RANGE_CAP);
    }

    /** Whether every threshold is within the cap, so any prepared result can be used unchecked. */
    public static boolean preparedResultsAllowed(AlgorithmConfig config) {
        // A single biome above the cap is enough to return false for the whole config.
        return largest(config.getSizeThreshold(), config) <= RANGE_CAP;
    }

    /** Whether none of the chunk's biomes ([lx][lz]) has a threshold above the cap. */
    public static boolean preparedResultsAllowedForChunk(AlgorithmConfig config, BiomeType[][] biomes) {
        for (BiomeType[] row : biomes) {
            for (BiomeType biome : row) {
                // A biome the registry does not know has no threshold of its own to exceed.
                if (biome != null && config.getThreshold(biome) > RANGE_CAP) {
                    // One cell over the cap disqualifies the whole chunk.
                    return false;
                }
            }
        }
        return true;
    }

    /** The same rule as {@link #preparedResultsAllowedForChunk}, before warming spends work on it. */
    public static boolean fullTierWarmingAllowedForChunk(AlgorithmConfig config, BiomeType[][] biomes) {
        return preparedResultsAllowedForChunk(config, biomes);
    }

    private static int largest(int sizeThreshold, AlgorithmConfig config) {
        // Starting from the size threshold means an empty biome map yields it unchanged.
        int max = sizeThreshold;
        for (int threshold : config.getBiomeThresholds().values()) {
            max = Math.max(max, threshold);
        }
        return max;
    }
}
