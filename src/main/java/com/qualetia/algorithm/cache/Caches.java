package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.types.BiomeType;

import java.util.function.BiFunction;

/**
 * The three caches of one biome source: noise (quart to noise biome), stability and width.
 * {@link AlgorithmCacheSet} wraps them with the eviction policy.
 */
public final class Caches {

    /**
     * Package-private, so AlgorithmCacheSet reads the caches directly. Each cache's maximum is
     * enforced only when the cache set cuts or trims.
     */
    final NoiseCache noise;
    final StabilityCache stability;
    final WidthCache width;

    /**
     * @param noiseFunction quart x, z to the biome the source yields there
     * @param noiseMax      maximum entries of the noise cache
     * @param widthMax      maximum entries of the width cache
     * @param stabilityMax  maximum entries of the stability cache
     */
    public Caches(BiFunction<Integer, Integer, BiomeType> noiseFunction, int noiseMax, int widthMax, int stabilityMax) {
        this.noise = new NoiseCache(noiseFunction, noiseMax);
        this.width = new WidthCache(widthMax);
        this.stability = new StabilityCache(stabilityMax);
    }
}
