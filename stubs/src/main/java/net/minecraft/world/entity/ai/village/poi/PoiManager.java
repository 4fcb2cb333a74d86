package net.minecraft.world.entity.ai.village.poi;

/** Stand-in for Minecraft's PoiManager: passed to chunk reading, unused here. */
public class PoiManager {
}
