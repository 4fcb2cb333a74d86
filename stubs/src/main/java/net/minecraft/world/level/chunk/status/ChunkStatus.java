package net.minecraft.world.level.chunk.status;

/** Stand-in for Minecraft's ChunkStatus: only the biome stage, the one the mod asks about. */
public final class ChunkStatus {
    public static final ChunkStatus BIOMES = new ChunkStatus();

    private ChunkStatus() {
    }
}
