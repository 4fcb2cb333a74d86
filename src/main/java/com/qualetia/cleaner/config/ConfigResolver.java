package com.qualetia.cleaner.config;

import com.qualetia.algorithm.AlgorithmConfig;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.cleaner.CleanerMod;
import com.qualetia.cleaner.JsonConfigLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the values of both config files into the runtime config of one biome source. Values that
 * make no sense are logged and replaced or skipped, so a bad file degrades to defaults instead of
 * stopping chunk generation.
 */
public final class ConfigResolver {

    private ConfigResolver() {
    }

    public static CleanerRuntimeConfig resolve(BiomeRegistry registry, RawPlatformConfig raw,
                                               JsonConfigLoader.JsonConfigData json) {
        int base = raw.sizeThreshold();
        // A threshold below 1 is replaced rather than rejected: a base of 0 becomes 512.
        if (base < 1) {
            CleanerMod.LOGGER.warn("size_threshold {} is below 1, using {}", base,
                    PlatformConfigReader.DEFAULT_SIZE_THRESHOLD);
            base = PlatformConfigReader.DEFAULT_SIZE_THRESHOLD;
        }

        Map<BiomeType, Integer> perBiome = new HashMap<>();
        // json is never null from the factory, because a failed load throws before resolve runs.
        for (Map.Entry<String, Integer> entry : json.biomeThresholds().entrySet()) {
            // Ids are resolved against this source's biomes: an id it cannot yield has no effect.
            BiomeType biome = registry.getOrNull(entry.getKey());
            if (biome == null) {
                CleanerMod.LOGGER.warn("Biome threshold for unknown biome {} skipped", entry.getKey());
            } else if (entry.getValue() < 1) {
                CleanerMod.LOGGER.warn("Biome threshold {} for {} is below 1, skipped", entry.getValue(), entry.getKey());
            } else {
                perBiome.put(biome, entry.getValue());
            }
        }

        int threads = raw.warmupMaxWorkerThreads();
        if (threads < 0) {
            CleanerMod.LOGGER.warn("warmup.max_worker_threads {} is negative, using automatic", threads);
            // 0 stands for the automatic worker count, so a negative value is mapped to it.
            threads = 0;
        }
        int cacheMb = raw.warmupCacheMemoryMb();
        if (cacheMb < 1) {
            CleanerMod.LOGGER.warn("warmup.cache_memory_mb {} is below 1, using {}", cacheMb,
                    PlatformConfigReader.DEFAULT_CACHE_MEMORY_MB);
            cacheMb = PlatformConfigReader.DEFAULT_CACHE_MEMORY_MB;
        }
        return new CleanerRuntimeConfig(
                new AlgorithmConfig(base, perBiome),
                new WarmupRuntimeConfig(raw.warmupEnabled(), threads, cacheMb));
    }
}
