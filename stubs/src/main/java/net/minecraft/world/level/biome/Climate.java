package net.minecraft.world.level.biome;

/** Stand-in for Minecraft's Climate. */
public final class Climate {
    private Climate() {
    }

    /** Stand-in for the climate sampler: the stand-in biome source draws its noise from the world seed alone. */
    public record Sampler(long seed) {
    }
}
