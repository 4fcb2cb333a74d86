package com.qualetia.algorithm.api;

/**
 * Holds the one {@link ChunkProcessingListener}, which another mod hands in; the cleaner only
 * reads it.
 */
public final class ChunkProcessingListenerRegistry {

    /**
     * volatile, so a listener set on another thread is seen by the cleaner's next read. Read get()
     * once per use, since it may change or become null between reads.
     */
    private static volatile ChunkProcessingListener listener;

    private ChunkProcessingListenerRegistry() {
    }

    /** The listener, or {@code null} when none is set. */
    public static ChunkProcessingListener get() {
        return listener;
    }

    /** Sets the listener; {@code null} removes it. */
    public static void set(ChunkProcessingListener newListener) {
        listener = newListener;
    }
}
