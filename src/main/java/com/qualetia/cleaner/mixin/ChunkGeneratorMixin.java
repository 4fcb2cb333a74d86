/*
 * Hooks into biome creation for noise-based chunk generators. At the start of doCreateBiomes it
 * records, in the shared WarmupState singleton, that a chunk of an overworld-like generator
 * reached the biome stage. At the end it passes the generator, chunk and random state to
 * CleanerProcessor, but only when the platform config is enabled.
 */
package com.qualetia.cleaner.mixin;

import com.qualetia.cleaner.CleanerProcessor;
import com.qualetia.cleaner.DimensionFilter;
import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.warmup.WarmupState;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin hooks for chunk generation lifecycle.
 *
 * <p>Tracks biome generation/loading stage and triggers cleaner processing
 * only for overworld-like dimensions.</p>
 */
@Mixin(value = NoiseBasedChunkGenerator.class, priority = 1000)
public abstract class ChunkGeneratorMixin {

    /**
     * This hook has no enabled check, so biome-stage tracking continues even while cleaning is
     * disabled.
     */
    @Inject(
            method = "doCreateBiomes",
            at = @At("HEAD")
    )
    private void biomecleaner$onBiomesStarted(Blender blender, RandomState randomState,
                                              StructureManager structureManager, ChunkAccess chunk,
                                              CallbackInfo ci) {
        // Mixin code runs as the target generator, so the double cast is how the hook gets a typed
        // reference to it.
        ChunkGenerator self = (ChunkGenerator) (Object) this;
        if (!DimensionFilter.isOverworldLike(self)) {
            return;
        }

        // These are chunk coordinates, not block coordinates.
        ChunkPos pos = chunk.getPos();
        WarmupState.getInstance().markBiomeStageReached(pos.x, pos.z);
    }

    /**
     * Processes biomes after generation completes.
     *
     * <p>Hot path — called for ALL dimensions but only processes overworld-like ones.</p>
     */
    @Inject(
            method = "doCreateBiomes",
            at = @At("TAIL")
    )
    private void biomecleaner$onBiomesCreated(Blender blender, RandomState randomState,
                                               StructureManager structureManager, ChunkAccess chunk,
                                               CallbackInfo ci) {
        // The config flag is checked before the dimension filter, so a disabled cleaner returns
        // immediately on this hot path.
        if (!PlatformConfigReader.isEnabled()) return;

        ChunkGenerator self = (ChunkGenerator) (Object) this;
        if (!DimensionFilter.isOverworldLike(self)) return;

        // TAIL placement means the chunk's biomes are already fully written when processing
        // starts.
        CleanerProcessor.process(self, chunk, randomState);
    }
}
