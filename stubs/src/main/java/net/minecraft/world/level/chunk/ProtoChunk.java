package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** Stand-in for Minecraft's ProtoChunk: a chunk still being generated (or read back before it is full). */
public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos) {
        super(pos);
    }
}
