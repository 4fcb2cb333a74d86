package com.qualetia.cleaner;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Decides which dimensions get cleaned: those whose biome source can yield plains, which is true
 * of the overworld and of overworld-like custom dimensions, and false of the nether and the end.
 */
public final class DimensionFilter {

    private static final String MARKER_BIOME = "minecraft:plains";
    private static final Object LOCK = new Object();

    /**
     * Answers per generator by identity. The mixins ask on every chunk from many threads, so reads
     * go to an unchanging map without a lock and a new answer swaps in a copy.
     */
    private static volatile Map<ChunkGenerator, Boolean> known = new IdentityHashMap<>();

    private DimensionFilter() {
    }

    public static boolean isOverworldLike(ChunkGenerator generator) {
        // On a miss, two threads may both compute the answer; each stores it under the lock, and
        // no entry is lost.
        Boolean answer = known.get(generator);
        if (answer != null) {
            return answer;
        }
        // A holder without a key counts as no match.
        boolean result = generator.getBiomeSource().possibleBiomes().stream()
                .anyMatch(holder -> holder.unwrapKey()
                        .map(key -> MARKER_BIOME.equals(key.location().toString()))
                        .orElse(false));
        synchronized (LOCK) {
            // The copy is taken under the lock, so two new answers for different generators cannot
            // overwrite each other.
            Map<ChunkGenerator, Boolean> copy = new IdentityHashMap<>(known);
            copy.put(generator, result);
            known = copy;
        }
        return result;
    }

    /** Forgets every answer, so generators of a stopped server are not kept alive. */
    public static void clear() {
        synchronized (LOCK) {
            known = new IdentityHashMap<>();
        }
    }
}
