/*
 * Keeps prepared chunk results keyed by packed chunk coordinates and bounds their number with
 * oldest-first eviction. put stores a result only when that chunk has none, appends its key to an
 * insertion-order deque and, while the map exceeds capacity, polls keys from the deque front and
 * records an EvictionInfo for each entry it actually removes. consume takes a result out together
 * with its eviction record and deque entry. Capacity follows setPlayerCount. The high-water mark
 * and the eviction count only grow until clear resets them.
 */
package com.qualetia.cleaner.warmup;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class BoundedPreparedChunkStore implements PreparedChunkStore {
    private static final int PER_PLAYER_CAPACITY = 700;
    /**
     * Read once at class load, with a default of 5000; 700 per player stays below it through 7
     * players (4900), so the player-based size first applies at 8 players (5600).
     */
    private static final int MIN_CAPACITY = Integer.getInteger(
            "qualetia.preparedStore.minCapacity", 5000
    );

    private final ConcurrentHashMap<Long, PreparedChunkResult> storage = new ConcurrentHashMap<>();
    private final ConcurrentLinkedDeque<Long> insertionOrder = new ConcurrentLinkedDeque<>();
    private final ConcurrentHashMap<Long, EvictionInfo> overflowEvictions = new ConcurrentHashMap<>();
    private final AtomicInteger highWaterMark = new AtomicInteger();
    private final AtomicLong overflowEvictionCount = new AtomicLong();
    private volatile int playerCount = 1;

    /**
     * ageAtEvictionNs clamps to zero, so a record never reports a negative age.
     */
    public record EvictionInfo(long completedAtNs, long evictedAtNs, int sizeAtEviction, int maxSize) {
        public long ageAtEvictionNs() {
            return Math.max(0L, evictedAtNs - completedAtNs);
        }
    }

    public void setPlayerCount(int count) {
        // A count of zero or below is treated as one player, which keeps maxSize at MIN_CAPACITY
        // or above.
        this.playerCount = Math.max(1, count);
    }

    private int maxSize() {
        return Math.max(MIN_CAPACITY, playerCount * PER_PLAYER_CAPACITY);
    }

    @Override
    public void put(PreparedChunkResult result) {
        long key = packCoords(result.chunkX(), result.chunkZ());
        // A duplicate put for a chunk already stored is ignored: the first result stays, and no
        // deque entry or eviction follows.
        PreparedChunkResult existing = storage.putIfAbsent(key, result);
        if (existing == null) {
            insertionOrder.addLast(key);
            updateHighWater(storage.size());

            // max is read once per put, so a setPlayerCount made during the loop only affects
            // later puts.
            int max = maxSize();
            while (storage.size() > max) {
                Long oldest = insertionOrder.pollFirst();
                // A consume racing a put may leave a consumed key in the deque; it is polled and
                // dropped without counting as an eviction.
                if (oldest != null) {
                    PreparedChunkResult removed = storage.remove(oldest);
                    if (removed != null) {
                        long evictedAtNs = System.nanoTime();
                        // Records are keyed by chunk, and a later eviction of the same chunk
                        // overwrites the earlier one; they leave this map only through consume or
                        // clear.
                        overflowEvictions.put(
                                oldest,
                                new EvictionInfo(removed.completedAtNs(), evictedAtNs, storage.size(), max)
                        );
                        overflowEvictionCount.incrementAndGet();
                    }
                }
            }
        }
    }

    @Override
    public Optional<PreparedChunkResult> consume(int chunkX, int chunkZ) {
        long key = packCoords(chunkX, chunkZ);
        PreparedChunkResult result = storage.remove(key);
        if (result != null) {
            // A consumed chunk is no longer a miss candidate, so its stale eviction record is
            // removed, and it leaves the insertion order so that it cannot evict a later put.
            overflowEvictions.remove(key);
            insertionOrder.removeFirstOccurrence(key);
        }
        return Optional.ofNullable(result);
    }

    @Override
    public boolean contains(int chunkX, int chunkZ) {
        return storage.containsKey(packCoords(chunkX, chunkZ));
    }

    @Override
    public int size() {
        return storage.size();
    }

    @Override
    public void clear() {
        storage.clear();
        insertionOrder.clear();
        overflowEvictions.clear();
        highWaterMark.set(0);
        overflowEvictionCount.set(0);
    }

    public int highWaterMark() {
        return highWaterMark.get();
    }

    public long overflowEvictionCount() {
        return overflowEvictionCount.get();
    }

    public int capacity() {
        return maxSize();
    }

    public Optional<EvictionInfo> evictionInfo(int chunkX, int chunkZ) {
        return Optional.ofNullable(overflowEvictions.get(packCoords(chunkX, chunkZ)));
    }

    /**
     * Compare-and-set loop that raises the mark to size and retries on contention; it returns at
     * once when the stored mark is already at least size (e.g. current 12, size 10).
     */
    private void updateHighWater(int size) {
        int current;
        do {
            current = highWaterMark.get();
            if (size <= current) {
                return;
            }
        } while (!highWaterMark.compareAndSet(current, size));
    }

    private static long packCoords(int x, int z) {
        // x fills the upper 32 bits and z the lower 32; the mask stops a negative z from
        // sign-extending over x. For example, x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
