package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;

/**
 * Stand-in for Minecraft's ChunkSerializer: turns a stored chunk back into a chunk. The stand-in
 * stores only which chunks exist, so the chunk it returns holds no biomes.
 */
public final class ChunkSerializer {
    private ChunkSerializer() {
    }

    public static ProtoChunk read(ServerLevel level, PoiManager poiManager, RegionStorageInfo regionStorageInfo,
            ChunkPos pos, CompoundTag tag) {
        // Ignores the tag; Minecraft restores the stored biomes.
        return new ProtoChunk(pos);
    }
}
