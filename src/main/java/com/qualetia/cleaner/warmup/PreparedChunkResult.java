package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.types.BiomeType;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * The cleanup result of one chunk, computed by warming before the chunk is generated.
 *
 * @param replacements   replaced quarts, keyed {@code lx * 4 + lz}
 * @param originalBiomes the noise biomes the result was computed from, indexed [lx][lz]
 * @param fullyWarmed    whether the full tier produced it
 */
public record PreparedChunkResult(
        int chunkX,
        int chunkZ,
        Int2ObjectOpenHashMap<BiomeType> replacements,
        BiomeType[][] originalBiomes,
        long startedAtNs,
        long completedAtNs,
        boolean fullyWarmed
) {

    public boolean hasReplacements() {
        return !replacements.isEmpty();
    }

    /** The same result with another replacement map. */
    public PreparedChunkResult withReplacements(Int2ObjectOpenHashMap<BiomeType> newReplacements) {
        // Only the replacement map changes; originalBiomes is the same array reference, so both
        // results share it.
        return new PreparedChunkResult(chunkX, chunkZ, newReplacements, originalBiomes,
                startedAtNs, completedAtNs, fullyWarmed);
    }
}
