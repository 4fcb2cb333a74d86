package com.qualetia.algorithm.cache;

/**
 * Quarts known to lie in a noise region smaller than its threshold, each mapped to the biome that
 * replaces the region. A hit gives the replacement without a flood fill.
 */
public final class WidthCache extends QuartCache {

    /**
     * Package-private, so only Caches in this package builds it.
     */
    WidthCache(int maxSize) {
        super(maxSize);
    }
}
