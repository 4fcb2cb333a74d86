package com.qualetia.algorithm.api;

import com.qualetia.algorithm.types.BiomeType;

/**
 * Observer of each chunk the cleaner processes, for another mod (for example a visualiser or a
 * recorder). Biome arrays are indexed [local quart x][local quart z] and belong to the listener.
 */
public interface ChunkProcessingListener {

    /** The chunk's biomes as the noise function yields them, before cleaning. */
    void onPreCleanFlattened(int chunkX, int chunkZ, BiomeType[][] biomes);

    /** The chunk's biomes as generated, before cleaning. */
    void onPreClean(int chunkX, int chunkZ, BiomeType[][] biomes);

    /** The chunk's biomes after cleaning. */
    void onPostClean(int chunkX, int chunkZ, BiomeType[][] biomes);

    /**
     * The chunk is done.
     *
     * @param path         0 when cleaned on the spot, 1 when a prepared result was applied
     * @param warmingState 0 not warmed, 1 warming late, 2 warmed but its result gone, 3 warmed result used
     * @param corrections  quarts the engine replaced on the spot (0 for a prepared result)
     * @param leadUs       microseconds between a fully warmed result's completion and its use, else 0
     */
    void onChunkComplete(int chunkX, int chunkZ, int path, int warmingState, int corrections, long leadUs);
}
