package com.qualetia.algorithm.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The biomes of one biome source, by Minecraft id.
 *
 * <p>Ids are sorted before numbering, so the numeric ids do not depend on the order in which the
 * caller collected them.</p>
 */
public final class BiomeRegistry {

    private final List<BiomeType> biomes = new ArrayList<>();
    private final Map<String, BiomeType> byId = new HashMap<>();

    public BiomeRegistry(List<String> ids) {
        // The TreeSet drops duplicate ids and sorts them, so ids [b, a, b] give a=0 and b=1. A
        // null id throws.
        for (String id : new TreeSet<>(ids)) {
            BiomeType type = new BiomeType(biomes.size(), id);
            biomes.add(type);
            byId.put(id, type);
        }
    }

    /** The biome with this Minecraft id, or {@code null} when the source cannot yield it. */
    public BiomeType getOrNull(String minecraftId) {
        return byId.get(minecraftId);
    }

    /** Every biome, in id order. */
    public List<BiomeType> getAllBiomes() {
        // A copy, so callers cannot change the registry's own list.
        return List.copyOf(biomes);
    }
}
