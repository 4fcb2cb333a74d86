package com.qualetia.cleaner.mixin;

import com.qualetia.cleaner.DimensionFilter;
import com.qualetia.cleaner.warmup.WarmupState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks a chunk as "biome stage reached" when it is deserialized from disk
 * via {@link ChunkSerializer#read}.
 */
@Mixin(ChunkSerializer.class)
public abstract class ChunkLoadFromDiskMixin {

    /**
     * After a chunk is read from disk, mark its biome stage as reached.
     *
     * @param pos position of the chunk that was read
     * @param cir CallbackInfoReturnable wrapping the resulting ProtoChunk
     */
    @Inject(
        method = "read",
        at = @At("RETURN")
    )
    private static void biomecleaner$onChunkLoadedFromDisk(
            ServerLevel level,
            PoiManager poiManager,
            RegionStorageInfo storageInfo,
            ChunkPos pos,
            CompoundTag tag,
            CallbackInfoReturnable<ProtoChunk> cir
    ) {
        // Runs at RETURN, so the chunk has been fully deserialized; it marks by coordinates only
        // and never reads the returned chunk. As at generation, only overworld-like dimensions are
        // recorded.
        if (!DimensionFilter.isOverworldLike(level.getChunkSource().getGenerator())) return;
        WarmupState.getInstance().markBiomeStageReached(pos.x, pos.z);
    }
}
