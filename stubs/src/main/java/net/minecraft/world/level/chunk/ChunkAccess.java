package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;

/** Stand-in for Minecraft's ChunkAccess: a chunk of the overworld's height holding one biome per quart. */
public abstract class ChunkAccess {
    /**
     * Fixed for every chunk here; Minecraft's chunks take their height range from their level.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private static final int QUARTS_Y = HEIGHT / 4;

    protected final ChunkPos chunkPos;
    private volatile Holder<Biome>[] biomes = newBiomes();

    protected ChunkAccess(ChunkPos pos) {
        this.chunkPos = pos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public int getMinBuildHeight() {
        return MIN_Y;
    }

    public int getMaxBuildHeight() {
        return MIN_Y + HEIGHT;
    }

    /** The biome at absolute quart coordinates; x, z are taken within the chunk and y clamped into it. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        int minQy = QuartPos.fromBlock(MIN_Y);
        int qy = Math.max(0, Math.min(QUARTS_Y - 1, y - minQy));
        return biomes[index(x & 3, qy, z & 3)];
    }

    /**
     * Sets every quart from the resolver. The results go into a new array that replaces the old one
     * at the end, so a resolver that reads this chunk sees the biomes from before the call.
     */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        Holder<Biome>[] filled = newBiomes();
        int baseX = QuartPos.fromBlock(chunkPos.x << 4);
        int baseZ = QuartPos.fromBlock(chunkPos.z << 4);
        int minQy = QuartPos.fromBlock(MIN_Y);
        for (int qy = 0; qy < QUARTS_Y; qy++) {
            for (int lz = 0; lz < 4; lz++) {
                for (int lx = 0; lx < 4; lx++) {
                    filled[index(lx, qy, lz)] = resolver.getNoiseBiome(baseX + lx, minQy + qy, baseZ + lz, sampler);
                }
            }
        }
        biomes = filled;
    }

    private static int index(int lx, int qy, int lz) {
        return (qy * 4 + lz) * 4 + lx;
    }

    @SuppressWarnings("unchecked")
    private static Holder<Biome>[] newBiomes() {
        return new Holder[4 * QUARTS_Y * 4];
    }
}
