package com.qualetia.algorithm.cache;

/**
 * Quarts known to lie in a noise region that reached its threshold, each mapped to the region's
 * biome. A hit means the quart keeps its biome without a flood fill.
 */
public final class StabilityCache extends QuartCache {

    /**
     * Package-private, so only Caches in this package builds it.
     */
    StabilityCache(int maxSize) {
        super(maxSize);
    }
}
