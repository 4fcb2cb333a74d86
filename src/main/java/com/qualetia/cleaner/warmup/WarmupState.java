package com.qualetia.cleaner.warmup;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Process-wide warming state shared by the server thread, the coordinator and the workers:
 * which chunks have passed the biome stage (nothing to warm there), which chunks are being or
 * were warmed (so a generated chunk can be classified as hit, late or evicted), and which region
 * files have had their headers scanned.
 */
public final class WarmupState {

    /**
     * There is one instance for the whole process, so every caller sees the same sets until clear.
     */
    private static final WarmupState INSTANCE = new WarmupState();

    /** Outcome of {@link #checkAndRemoveWarming}: {@code timeNs} is the time since completion, or since start when not completed. */
    public record WarmingCheck(boolean completed, long timeNs) {}

    /** Start and completion times in nanos; completedNs means nothing until completed. */
    private record Warming(long startNs, long completedNs, boolean completed) {}

    private final Set<Long> reached = ConcurrentHashMap.newKeySet();
    private final Map<Long, Warming> warming = new ConcurrentHashMap<>();
    private final Set<Long> scannedRegions = ConcurrentHashMap.newKeySet();

    private WarmupState() {}

    public static WarmupState getInstance() {
        return INSTANCE;
    }

    public void markBiomeStageReached(int cx, int cz) {
        reached.add(pack(cx, cz));
    }

    public boolean hasBiomeStageReached(int cx, int cz) {
        return reached.contains(pack(cx, cz));
    }

    public void markWarmupStarted(int cx, int cz) {
        // This overwrites any earlier record, even a completed one, so the timer restarts.
        warming.put(pack(cx, cz), new Warming(System.nanoTime(), 0L, false));
    }

    public void markWarmupCompleted(int cx, int cz) {
        long now = System.nanoTime();
        // A completion without a recorded start still counts as warmed, starting now.
        warming.compute(pack(cx, cz), (k, w) -> new Warming(w != null ? w.startNs() : now, now, true));
    }

    /** Removes the chunk's warming record and returns what it said, or null when it had none. */
    public WarmingCheck checkAndRemoveWarming(int cx, int cz) {
        // Removal makes the check one-shot: a second call for the same chunk returns null.
        Warming w = warming.remove(pack(cx, cz));
        if (w == null) return null;
        long now = System.nanoTime();
        return w.completed()
                ? new WarmingCheck(true, now - w.completedNs())
                : new WarmingCheck(false, now - w.startNs());
    }

    public boolean hasRegionBeenScanned(int rx, int rz) {
        return scannedRegions.contains(pack(rx, rz));
    }

    public void markRegionScanned(int rx, int rz) {
        scannedRegions.add(pack(rx, rz));
    }

    /**
     * Forgets reached chunks and warming records farther than {@code distance} chunks (Chebyshev)
     * from every position. Regions lying wholly that far go too, so that a player who comes back
     * gets their headers scanned again and the stored chunks marked again.
     */
    public void evictDistantReachedChunks(List<int[]> positions, int distance) {
        // A chunk is treated as a box of one cell, with min equal to max on both axes.
        reached.removeIf(key -> farFromAll(unpackX(key), unpackX(key), unpackZ(key), unpackZ(key), positions, distance));
        warming.keySet().removeIf(key -> farFromAll(unpackX(key), unpackX(key), unpackZ(key), unpackZ(key), positions, distance));
        // Region r covers chunks r*32 to r*32+31. Region -1 covers -32 to -1, which the arithmetic
        // shift keeps right.
        scannedRegions.removeIf(key -> farFromAll(unpackX(key) << 5, (unpackX(key) << 5) + 31,
                unpackZ(key) << 5, (unpackZ(key) << 5) + 31, positions, distance));
    }

    /**
     * Asks the server, without loading, whether the chunk has reached the biome stage, and marks
     * it when it has. A chunk the server holds was generated or read before warming could run.
     */
    public boolean checkAndMarkVanillaStatus(int cx, int cz, ServerChunkCache chunkCache) {
        // With load false, the server returns null rather than generating or reading the chunk.
        if (chunkCache.getChunk(cx, cz, ChunkStatus.BIOMES, false) == null) return false;
        markBiomeStageReached(cx, cz);
        return true;
    }

    public void clear() {
        reached.clear();
        warming.clear();
        scannedRegions.clear();
    }

    /** True when the chunk box [minX..maxX] x [minZ..maxZ] is more than distance from each position. */
    private static boolean farFromAll(int minX, int maxX, int minZ, int maxZ, List<int[]> positions, int distance) {
        for (int[] p : positions) {
            // This is zero when the position lies inside the box, else the gap to its nearest
            // edge. With no positions at all, everything counts as far.
            int dx = Math.max(0, Math.max(minX - p[0], p[0] - maxX));
            int dz = Math.max(0, Math.max(minZ - p[1], p[1] - maxZ));
            if (Math.max(dx, dz) <= distance) return false;
        }
        return true;
    }

    private static long pack(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static int unpackX(long key) {
        // The arithmetic shift restores the sign of x, and the int cast keeps the low 32 bits,
        // which are z.
        return (int) (key >> 32);
    }

    private static int unpackZ(long key) {
        return (int) key;
    }
}
