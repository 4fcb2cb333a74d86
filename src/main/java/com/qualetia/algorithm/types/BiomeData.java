package com.qualetia.algorithm.types;

/**
 * The 4x4 quart biomes of one chunk, indexed by local quart x and z (0..3).
 */
public final class BiomeData {

    private final BiomeType[] biomes = new BiomeType[16];

    public void setBiome(int lx, int lz, BiomeType biome) {
        // The slot is lx * 4 + lz, so local (2,3) is slot 11. Slots never set stay null.
        biomes[lx * 4 + lz] = biome;
    }

    /** The biome at the local quart, or {@code null} when none was set. */
    public BiomeType getBiomeOrNull(int lx, int lz) {
        return biomes[lx * 4 + lz];
    }
}
