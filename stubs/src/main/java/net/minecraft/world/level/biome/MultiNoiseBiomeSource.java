package net.minecraft.world.level.biome;

import java.util.Arrays;
import java.util.stream.Stream;

import net.minecraft.core.Holder;

import stubs.world.BiomeHolders;

/**
 * Stand-in for Minecraft's MultiNoiseBiomeSource, as the overworld's: instead of the climate
 * parameter search, two fields of value noise (temperature, humidity) pick one of a few overworld
 * biomes, and a rare hash picks a stray biome for a single quart. The coarse octave gives regions
 * of thousands of quarts, the finer ones fringes and small islands down to a few quarts, so both
 * sides of the cleaner's 512-quart threshold occur. The biome depends on the seed and quart x, z only.
 */
public class MultiNoiseBiomeSource extends BiomeSource {
    private static final String[] IDS = {
        // Climate biomes by temperature band (cold, temperate, hot) and humidity (dry, wet); the
        // last two only ever occur as strays.
        "minecraft:snowy_plains", "minecraft:taiga", "minecraft:plains", "minecraft:forest",
        "minecraft:desert", "minecraft:jungle", "minecraft:swamp", "minecraft:mushroom_fields"
    };

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Arrays.stream(IDS).map(BiomeHolders::of);
    }

    /**
     * y is ignored here; Minecraft's overworld source also uses depth, so its cave biomes vary
     * with height.
     */
    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        long seed = sampler.seed();
        if ((hash(seed ^ 0x5DEECE66DL, x, z) & 511) == 0) {
            return BiomeHolders.of(IDS[(int) (hash(seed, z, x) >>> 61)]);
        }
        double temperature = field(seed, x, z);
        double humidity = field(seed + 7, x, z);
        int t = temperature < 0.4 ? 0 : temperature < 0.6 ? 1 : 2;
        int h = humidity < 0.5 ? 0 : 1;
        return BiomeHolders.of(IDS[t * 2 + h]);
    }

    private static double field(long seed, int x, int z) {
        return 0.6 * valueNoise(seed, x, z, 96) + 0.3 * valueNoise(seed + 1, x, z, 20)
                + 0.1 * valueNoise(seed + 2, x, z, 5);
    }

    /** Smoothly interpolated hash values on a grid of {@code cell} quarts, in [0, 1). */
    private static double valueNoise(long seed, int x, int z, int cell) {
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        double fx = smooth((x - cx * cell + 0.5) / cell);
        double fz = smooth((z - cz * cell + 0.5) / cell);
        double top = lerp(unit(seed, cx, cz), unit(seed, cx + 1, cz), fx);
        double bottom = lerp(unit(seed, cx, cz + 1), unit(seed, cx + 1, cz + 1), fx);
        return lerp(top, bottom, fz);
    }

    private static double smooth(double f) {
        return f * f * (3 - 2 * f);
    }

    private static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }

    private static double unit(long seed, int x, int z) {
        return (hash(seed, x, z) >>> 11) * 0x1.0p-53;
    }

    private static long hash(long seed, int x, int z) {
        long h = seed * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 33);
    }
}
