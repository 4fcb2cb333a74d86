package net.minecraft.world.level.biome;

/** Stand-in for Minecraft's Biome: only its holder's key matters here. */
public class Biome {
}
