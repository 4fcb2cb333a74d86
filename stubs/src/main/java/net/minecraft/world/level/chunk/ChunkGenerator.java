/*
 * Holds the biome source and leaves the asynchronous biome step to subclasses.
 */
package net.minecraft.world.level.chunk;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Stand-in for Minecraft's ChunkGenerator: owns the biome source and runs the biome step of generation. */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
            StructureManager structureManager, ChunkAccess chunk);
}
