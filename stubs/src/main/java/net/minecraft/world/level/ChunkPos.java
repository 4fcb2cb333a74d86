package net.minecraft.world.level;

/** Stand-in for Minecraft's ChunkPos: the x, z of a chunk, read through public fields as in 1.21.1. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /** Packs x, z into one long as Minecraft does, for keys of chunk maps. */
    public static long asLong(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }
}
