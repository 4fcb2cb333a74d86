package net.minecraft.world.level;

/** Stand-in for Minecraft's StructureManager: passed through biome creation, unused here. */
public class StructureManager {
}
