package com.qualetia.cleaner;

import com.qualetia.algorithm.AlgorithmConfig;
import com.qualetia.algorithm.cache.AlgorithmCacheSet;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.cleaner.config.CleanerRuntimeConfig;
import com.qualetia.cleaner.warmup.PreparedChunkStore;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * Persistent cleaning state of one biome source, built by {@link GeneratorContextFactory}.
 *
 * @param algorithmCaches   the one cache set shared by the cleaner and the warming workers
 * @param registry          the biome source's biomes
 * @param runtimeConfig     the resolved configuration
 * @param biomeHolderMap    biome id to the source's holder, for writing replacements back
 * @param holderToBiomeType holder identity to biome, for reading chunks
 * @param sampleQuartY      the quart height at which biomes are sampled
 * @param preparedChunks    results prepared ahead of generation by warming
 * @param noiseFunction     quart x, z to the biome the source yields there
 */
public record GeneratorContext(
        AlgorithmCacheSet algorithmCaches,
        BiomeRegistry registry,
        CleanerRuntimeConfig runtimeConfig,
        Map<String, Holder<Biome>> biomeHolderMap,
        IdentityHashMap<Holder<Biome>, BiomeType> holderToBiomeType,
        int sampleQuartY,
        PreparedChunkStore preparedChunks,
        BiFunction<Integer, Integer, BiomeType> noiseFunction
) {

    /** The cache set, under the name that eviction callers use. */
    public AlgorithmCacheSet caches() {
        // The same object as algorithmCaches(); both names give the one shared cache set.
        return algorithmCaches;
    }

    /** The algorithm part of the runtime configuration. */
    public AlgorithmConfig algorithmConfig() {
        // Comes from the config resolved when the context was created; later file changes do not
        // reach it.
        return runtimeConfig.algorithm();
    }
}
