package com.qualetia.algorithm;

import com.qualetia.algorithm.types.BiomeType;

import java.util.Map;

/**
 * Size thresholds of the cleanup: a biome region smaller than its threshold, in quarts, is
 * replaced. Per-biome thresholds override the base one.
 */
public final class AlgorithmConfig {

    private final int sizeThreshold;
    private final Map<BiomeType, Integer> biomeThresholds;

    public AlgorithmConfig(int sizeThreshold, Map<BiomeType, Integer> biomeThresholds) {
        this.sizeThreshold = sizeThreshold;
        // Map.copyOf rejects null keys and values, and later changes to the caller's map do not
        // reach this config.
        this.biomeThresholds = Map.copyOf(biomeThresholds);
    }

    /** The base threshold, in quarts. */
    public int getSizeThreshold() {
        return sizeThreshold;
    }

    /** The threshold for a biome: its own value if configured, else the base threshold. */
    public int getThreshold(BiomeType biome) {
        // A biome without its own entry falls back to the base threshold.
        return biomeThresholds.getOrDefault(biome, sizeThreshold);
    }

    /** The per-biome thresholds (unmodifiable). */
    public Map<BiomeType, Integer> getBiomeThresholds() {
        return biomeThresholds;
    }
}
