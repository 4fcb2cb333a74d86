/*
 * Hooks the chunk biome-generation step so that, when the cleaner is enabled and the generator
 * passes the overworld check, each chunk is recorded in the shared WarmupState singleton as having
 * reached the biome stage before generation starts. Once the step returns, its future is wrapped
 * so that CleanerProcessor runs on the finished chunk before later steps receive it. Both hooks
 * apply the same two checks, so a chunk that is marked is also the one that gets cleaned.
 */
package com.qualetia.cleaner.mixin;

import com.qualetia.cleaner.CleanerProcessor;
import com.qualetia.cleaner.DimensionFilter;
import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.warmup.WarmupState;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkStatusTasks.class)
public abstract class ChunkStatusTasksMixin {

    /**
     * Mark that biome generation has been reached for this chunk.
     */
    @Inject(method = "generateBiomes", at = @At("HEAD"))
    private static void biomecleaner$onBiomesStarting(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> chunks, ChunkAccess chunk,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // Checked first so that nothing is recorded while the cleaner is disabled.
        if (!PlatformConfigReader.isEnabled()) return;
        if (!DimensionFilter.isOverworld(context.generator())) return;

        ChunkPos pos = chunk.getPos();
        WarmupState.getInstance().markBiomeStageReached(pos.x, pos.z);
    }

    /**
     * After biome generation completes, append biome cleanup to the CompletableFuture chain.
     */
    @Inject(method = "generateBiomes", at = @At("RETURN"), cancellable = true)
    private static void biomecleaner$onBiomesGenerated(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> chunks, ChunkAccess chunk,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        if (!PlatformConfigReader.isEnabled()) return;

        ChunkGenerator generator = context.generator();
        if (!DimensionFilter.isOverworld(generator)) return;

        // Read here, on the calling thread, and captured by the lambda rather than looked up when
        // the future completes.
        RandomState randomState = context.level().getChunkSource().randomState();

        CompletableFuture<ChunkAccess> future = cir.getReturnValue();
        // With no future there is nothing to chain onto, so the original return value stays as it
        // is.
        if (future == null) return;

        // thenApply runs process only after biome generation completes, and passes the same chunk
        // on. If process throws, the replacement future completes exceptionally instead.
        cir.setReturnValue(future.thenApply(result -> {
            CleanerProcessor.process(generator, result, randomState);
            return result;
        }));
    }
}
