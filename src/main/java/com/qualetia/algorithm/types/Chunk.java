package com.qualetia.algorithm.types;

/**
 * A chunk as the cleanup algorithm sees it: its position and its 4x4 quart biomes, which the
 * engine rewrites in place.
 */
public final class Chunk {

    private final int chunkX;
    private final int chunkZ;
    /**
     * Held by reference, so the engine's in-place rewrites of the quart biomes show through
     * getBiomeData().
     */
    private final BiomeData biomeData;

    public Chunk(int chunkX, int chunkZ, BiomeData biomeData) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.biomeData = biomeData;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public BiomeData getBiomeData() {
        return biomeData;
    }
}
