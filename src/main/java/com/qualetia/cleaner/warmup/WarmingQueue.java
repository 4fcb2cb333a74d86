package com.qualetia.cleaner.warmup;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

/**
 * Queue of warming tasks shared by the scans (server thread, coordinator) and the workers:
 * lowest priority value first, at most one task per chunk.
 *
 * <p>A sorted set rather than a heap, so that backpressure can drop the least urgent tasks
 * from the other end without rebuilding the queue.</p>
 */
public class WarmingQueue {

    // Ties on priority fall back to the position; with one task per chunk the order is total.
    private static final Comparator<ChunkTask> ORDER = Comparator.comparingInt(ChunkTask::priority)
            .thenComparingInt(ChunkTask::chunkX)
            .thenComparingInt(ChunkTask::chunkZ);

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private final TreeSet<ChunkTask> tasks = new TreeSet<>(ORDER);
    private final Map<Long, ChunkTask> byChunk = new HashMap<>();
    private volatile int approximateSize;

    /**
     * Queues the task unless one for the same chunk is already queued (then returns false); the
     * chunk's next scan submits again once the queued task has run.
     */
    public boolean submit(ChunkTask task) {
        lock.lock();
        try {
            long key = pack(task.chunkX(), task.chunkZ());
            // A duplicate is rejected without touching the queued task, so a more urgent
            // resubmission never raises its priority. The set and the map stay in step.
            if (byChunk.putIfAbsent(key, task) != null) return false;
            tasks.add(task);
            approximateSize = tasks.size();
            // One added task wakes at most one waiting worker.
            notEmpty.signal();
            return true;
        } finally {
            lock.unlock();
        }
    }

    /** Takes the most urgent task, waiting up to {@code timeoutMs}; null on timeout. */
    public ChunkTask pollBlocking(long timeoutMs) throws InterruptedException {
        long remainingNs = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        lock.lockInterruptibly();
        try {
            // This is a loop, not an if, because awaitNanos can return early or spuriously and
            // hands back the time left. A timeout of zero or less returns null at once when the
            // queue is empty.
            while (tasks.isEmpty()) {
                if (remainingNs <= 0) return null;
                remainingNs = notEmpty.awaitNanos(remainingNs);
            }
            ChunkTask task = tasks.pollFirst();
            // Freeing the key lets the chunk be submitted again while this task runs.
            byChunk.remove(pack(task.chunkX(), task.chunkZ()));
            approximateSize = tasks.size();
            return task;
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return tasks.size();
        } finally {
            lock.unlock();
        }
    }

    /** The size as of the last change, read without the lock (for monitoring on hot paths). */
    public int approximateSize() {
        return approximateSize;
    }

    /** Drops tasks that have waited longer than {@code timeoutMs}. */
    public void removeStale(long nowMs, long timeoutMs) {
        removeIf(task -> task.isStale(nowMs, timeoutMs));
    }

    /** Drops the least urgent tasks until at most {@code maxSize} remain; returns how many went. */
    public int applyBackpressure(int maxSize) {
        lock.lock();
        try {
            int dropped = 0;
            while (tasks.size() > maxSize) {
                // By ORDER, the last task has the highest priority value, with ties going to the
                // largest position.
                ChunkTask task = tasks.pollLast();
                byChunk.remove(pack(task.chunkX(), task.chunkZ()));
                dropped++;
            }
            approximateSize = tasks.size();
            return dropped;
        } finally {
            lock.unlock();
        }
    }

    /** Drops tasks farther than {@code radius} chunks (Chebyshev) from every position. */
    public void removeOutsideAllPlayers(List<int[]> positions, int radius) {
        removeIf(task -> {
            for (int[] p : positions) {
                // Chebyshev distance covers a square around each position. With no positions,
                // every task is dropped.
                if (Math.max(Math.abs(task.chunkX() - p[0]), Math.abs(task.chunkZ() - p[1])) <= radius) {
                    return false;
                }
            }
            return true;
        });
    }

    public void clear() {
        removeIf(task -> true);
    }

    private void removeIf(Predicate<ChunkTask> drop) {
        lock.lock();
        try {
            for (Iterator<ChunkTask> it = tasks.iterator(); it.hasNext(); ) {
                ChunkTask task = it.next();
                if (drop.test(task)) {
                    // The iterator's own remove keeps the sorted set valid during traversal.
                    it.remove();
                    byChunk.remove(pack(task.chunkX(), task.chunkZ()));
                }
            }
            approximateSize = tasks.size();
        } finally {
            lock.unlock();
        }
    }

    private static long pack(int x, int z) {
        // Without the mask, any negative z would set all 64 bits and erase x.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
