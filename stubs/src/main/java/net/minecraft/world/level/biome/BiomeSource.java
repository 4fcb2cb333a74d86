package net.minecraft.world.level.biome;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;

/** Stand-in for Minecraft's BiomeSource: the biomes a dimension can yield, and the biome at each quart. */
public abstract class BiomeSource implements BiomeResolver {
    private volatile Set<Holder<Biome>> possibleBiomes;

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public Set<Holder<Biome>> possibleBiomes() {
        // Memoized as in Minecraft, where the set is computed once per source.
        if (possibleBiomes == null) {
            possibleBiomes = collectPossibleBiomes().collect(Collectors.toUnmodifiableSet());
        }
        return possibleBiomes;
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
