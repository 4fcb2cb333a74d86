package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Stand-in for Minecraft's BiomeResolver: the biome at absolute quart coordinates. */
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
