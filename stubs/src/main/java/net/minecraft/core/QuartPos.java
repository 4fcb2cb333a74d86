package net.minecraft.core;

/** Stand-in for Minecraft's QuartPos: a quart is 4 blocks, the grain at which biomes are stored. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
