package com.qualetia.cleaner.warmup;

/**
 * One chunk to warm, as queued by the prediction scans.
 *
 * @param priority      composite priority from {@link DirectionalBias}; lower runs first
 * @param createdAtMs   wall-clock time of the scan that made the task
 * @param chunkDistance ring (Chebyshev distance) from the forecast position
 */
public record ChunkTask(int chunkX, int chunkZ, int priority, long createdAtMs, WarmingLevel level, int chunkDistance) {

    /** FULL prepares the chunk's cleaned result; LIGHT only fills the noise cache around it. */
    public enum WarmingLevel { FULL, LIGHT }

    /** True once the task has waited longer than {@code timeoutMs}: the player has likely moved on. */
    public boolean isStale(long nowMs, long timeoutMs) {
        // The comparison is strict, so a task exactly timeoutMs old is still fresh; with 30000 ms,
        // one created 30001 ms ago is stale.
        return nowMs - createdAtMs > timeoutMs;
    }
}
