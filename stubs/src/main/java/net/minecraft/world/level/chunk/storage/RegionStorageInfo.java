package net.minecraft.world.level.chunk.storage;

/** Stand-in for Minecraft's RegionStorageInfo: passed to chunk reading, unused here. */
public class RegionStorageInfo {
}
