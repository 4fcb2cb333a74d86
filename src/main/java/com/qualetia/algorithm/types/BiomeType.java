package com.qualetia.algorithm.types;

/**
 * One biome known to a {@link BiomeRegistry}.
 *
 * <p>Each registry holds exactly one instance per biome id, so instances compare by identity.
 * The numeric id is the biome's index in the registry's sorted id list and is what tie-breaks
 * use, so every run over the same biome set gives the same answer.</p>
 */
public final class BiomeType {

    private final int id;
    private final String minecraftId;

    /**
     * Package-private, so only BiomeRegistry creates instances. equals is not overridden, so
     * instances from two registries never compare equal, even with the same id.
     */
    BiomeType(int id, String minecraftId) {
        this.id = id;
        this.minecraftId = minecraftId;
    }

    /** Index of this biome in its registry. */
    public int getId() {
        return id;
    }

    /** Namespaced Minecraft id, for example {@code minecraft:plains}. */
    public String getMinecraftId() {
        return minecraftId;
    }

    @Override
    public String toString() {
        return minecraftId;
    }
}
