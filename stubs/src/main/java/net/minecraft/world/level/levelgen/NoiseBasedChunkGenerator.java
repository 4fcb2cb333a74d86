package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Stand-in for Minecraft's NoiseBasedChunkGenerator, the overworld's generator. As in Minecraft,
 * the biome step runs off the calling thread in the private {@code doCreateBiomes}, the method
 * the mod's mixin hooks.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public NoiseBasedChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
            StructureManager structureManager, ChunkAccess chunk) {
        // Runs on the common fork-join pool; Minecraft passes its background executor.
        return CompletableFuture.supplyAsync(() -> {
            doCreateBiomes(blender, randomState, structureManager, chunk);
            return chunk;
        });
    }

    private void doCreateBiomes(Blender blender, RandomState random, StructureManager structureManager,
            ChunkAccess chunk) {
        chunk.fillBiomesFromNoise(biomeSource, random.sampler());
    }
}
