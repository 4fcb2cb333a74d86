package com.qualetia.cleaner.warmup;

import java.util.Optional;

/**
 * Results prepared by warming, each consumed at most once when its chunk is generated.
 */
public interface PreparedChunkStore {

    void put(PreparedChunkResult result);

    /** Removes and returns the chunk's result, if one is stored. */
    Optional<PreparedChunkResult> consume(int chunkX, int chunkZ);

    /**
     * Checks without removing, so it does not count as the one use.
     */
    boolean contains(int chunkX, int chunkZ);

    int size();

    void clear();
}
