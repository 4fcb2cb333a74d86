package com.qualetia.cleaner;

import com.qualetia.algorithm.types.BiomeData;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Reads a generated chunk's biomes into the algorithm's types. The algorithm is two dimensional,
 * so one quart height stands for each column.
 */
public final class ChunkBiomeSampler {

    private ChunkBiomeSampler() {
    }

    /** The chunk's 4x4 biomes at {@code sampleQuartY}; a biome the registry lacks is left null. */
    public static Chunk sample(ChunkAccess chunk, BiomeRegistry registry, int sampleQuartY) {
        ChunkPos pos = chunk.getPos();
        BiomeData data = new BiomeData();
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                // Noise biome coordinates are absolute quarts: chunk x 3 covers quarts 12 to 15,
                // and lx picks one of them.
                Holder<Biome> holder = chunk.getNoiseBiome(pos.x * 4 + lx, sampleQuartY, pos.z * 4 + lz);
                data.setBiome(lx, lz, byId(holder, registry));
            }
        }
        return new Chunk(pos.x, pos.z, data);
    }

    /** The chunk's biome of local column (lx, lz) at the context's sample height. */
    public static BiomeType getOriginalBiomeAt(ChunkAccess chunk, int lx, int lz, GeneratorContext context) {
        ChunkPos pos = chunk.getPos();
        return toBiomeType(chunk.getNoiseBiome(pos.x * 4 + lx, context.sampleQuartY(), pos.z * 4 + lz), context);
    }

    /**
     * The biome of a holder: by identity first (the common case, no string work), by id for a
     * holder instance the source did not list.
     */
    static BiomeType toBiomeType(Holder<Biome> holder, GeneratorContext context) {
        // A miss means this holder instance is not among the source's listed holders, not that the
        // biome is unknown.
        BiomeType known = context.holderToBiomeType().get(holder);
        return known != null ? known : byId(holder, context.registry());
    }

    private static BiomeType byId(Holder<Biome> holder, BiomeRegistry registry) {
        // A holder with no key, or an id the registry lacks, gives null rather than a default
        // biome.
        return holder.unwrapKey().map(key -> registry.getOrNull(key.location().toString())).orElse(null);
    }
}
