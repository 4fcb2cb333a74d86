package com.qualetia.cleaner;

import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.cleaner.warmup.PreparedChunkResult;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Writes cleanup results back into a chunk. The algorithm decides per column at the sample
 * height; in the chunk, only the quarts of that column that hold the sampled biome change, so
 * caves and other biomes at other heights keep theirs.
 */
public final class ChunkReplacementApplier {

    private ChunkReplacementApplier() {
    }

    /** Applies a prepared result; each replaced column's sampled biome is read from the chunk. */
    public static void applyPreparedResult(ChunkAccess chunk, PreparedChunkResult result, GeneratorContext context) {
        BiomeType[] sampled = new BiomeType[16];
        BiomeType[] replacement = new BiomeType[16];
        for (Int2ObjectMap.Entry<BiomeType> entry : result.replacements().int2ObjectEntrySet()) {
            int key = entry.getIntKey();
            // Keys are lx * 4 + lz, so key 9 is column lx 2, lz 1; the sampled biome is read from
            // the chunk now, at apply time.
            sampled[key] = ChunkBiomeSampler.getOriginalBiomeAt(chunk, key / 4, key % 4, context);
            replacement[key] = entry.getValue();
        }
        apply(chunk, sampled, replacement, context);
    }

    /** Applies the algorithm's answer: each column whose biome it changed from the sampled one. */
    public static void applyAlgorithmResult(ChunkAccess chunk, BiomeType[][] originalBiomes, Chunk algoChunk,
                                            GeneratorContext context) {
        BiomeType[] sampled = new BiomeType[16];
        BiomeType[] replacement = new BiomeType[16];
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                BiomeType cleaned = algoChunk.getBiomeData().getBiomeOrNull(lx, lz);
                // Columns the algorithm left unset or unchanged keep a null replacement, so apply
                // skips them.
                if (cleaned != null && cleaned != originalBiomes[lx][lz]) {
                    sampled[lx * 4 + lz] = originalBiomes[lx][lz];
                    replacement[lx * 4 + lz] = cleaned;
                }
            }
        }
        apply(chunk, sampled, replacement, context);
    }

    /** Columns are indexed {@code lx * 4 + lz}; a null replacement leaves the column alone. */
    private static void apply(ChunkAccess chunk, BiomeType[] sampled, BiomeType[] replacement,
                              GeneratorContext context) {
        @SuppressWarnings("unchecked")
        Holder<Biome>[] holders = new Holder[16];
        boolean any = false;
        for (int i = 0; i < 16; i++) {
            // A null sampled biome means the column's biome was not in the registry, and such a
            // column is never replaced.
            if (replacement[i] != null && sampled[i] != null) {
                // A replacement with no holder in this source is dropped and does not count toward
                // any.
                holders[i] = context.biomeHolderMap().get(replacement[i].getMinecraftId());
                any |= holders[i] != null;
            }
        }
        // Rewriting the biome storage touches every quart of the chunk, so a chunk with nothing
        // to replace is left as it is.
        if (!any) {
            return;
        }
        // The chunk's own fill step is the one way to write biomes; inside it, reading the chunk
        // still gives the biomes from before the call.
        chunk.fillBiomesFromNoise((qx, qy, qz, sampler) -> {
            Holder<Biome> current = chunk.getNoiseBiome(qx, qy, qz);
            // Masking with 3 gives the local column even for negative quarts: qx -1 gives 3, qx 17
            // gives 1.
            int key = (qx & 3) * 4 + (qz & 3);
            // BiomeType is compared with ==, so both sides must come from this context's registry.
            if (holders[key] != null && ChunkBiomeSampler.toBiomeType(current, context) == sampled[key]) {
                return holders[key];
            }
            return current;
        }, null);
    }
}
