/*
 * Checks WarmingQueue ordering, its one task per chunk, and the removal of stale, excess and
 * distant tasks. It also checks DirectionalBias's trailing cone. Each task's priority is computed
 * as the manager's scans compute it, for a player at chunk (0, 0) heading east. drain polls until
 * the queue is empty and turns each task into a label such as F1,0.
 */
package com.qualetia.cleaner.warmup;

import com.qualetia.cleaner.warmup.ChunkTask.WarmingLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The queue with priorities as the manager's scans compute them, for a player heading +X from (0, 0). */
class WarmingQueueTest {

    private static final double[] EAST = {1, 0};

    private static ChunkTask task(int cx, int cz, WarmingLevel level, long createdAtMs) {
        // Chebyshev ring around (0, 0): (3, 0) is ring 3 and (0, 1) is ring 1.
        int ring = Math.max(Math.abs(cx), Math.abs(cz));
        // Combines the level, the chunk's score against the east vector from the origin, its ring,
        // and its Hilbert index relative to the origin.
        int priority = DirectionalBias.computeCompositePriority(level,
                DirectionalBias.computeDirectionalScore(EAST[0], EAST[1], cx, cz, 0, 0), ring,
                DirectionalBias.hilbertIndex(cx, cz, 0, 0));
        return new ChunkTask(cx, cz, priority, createdAtMs, level, ring);
    }

    private static List<String> drain(WarmingQueue queue) throws InterruptedException {
        List<String> out = new ArrayList<>();
        // A null from pollBlocking ends the loop, so all queued tasks are taken.
        for (ChunkTask t; (t = queue.pollBlocking(1)) != null; ) {
            out.add(t.level().name().charAt(0) + "" + t.chunkX() + "," + t.chunkZ());
        }
        return out;
    }

    @Test
    void fullBeforeLightThenNearerRingsThenAhead() throws InterruptedException {
        WarmingQueue queue = new WarmingQueue();
        queue.submit(task(3, 0, WarmingLevel.LIGHT, 0));
        queue.submit(task(-2, 0, WarmingLevel.FULL, 0));
        queue.submit(task(-1, 0, WarmingLevel.FULL, 0));
        queue.submit(task(0, 1, WarmingLevel.FULL, 0));
        queue.submit(task(1, 0, WarmingLevel.FULL, 0));
        queue.submit(task(2, 0, WarmingLevel.FULL, 0));
        // The LIGHT task, though submitted first, comes last. Among FULL tasks, ring 1 comes
        // before ring 2, and within a ring the order is ahead (1, 0), then sideways (0, 1), then
        // behind (-1, 0).
        assertEquals(List.of("F1,0", "F0,1", "F-1,0", "F2,0", "F-2,0", "L3,0"), drain(queue));
        assertNull(queue.pollBlocking(0));
    }

    @Test
    void oneTaskPerChunkUntilPolled() throws InterruptedException {
        WarmingQueue queue = new WarmingQueue();
        assertTrue(queue.submit(task(3, 3, WarmingLevel.FULL, 0)));
        // A second task for a queued chunk is refused whatever its level or creation time.
        assertFalse(queue.submit(task(3, 3, WarmingLevel.FULL, 5)));
        assertFalse(queue.submit(task(3, 3, WarmingLevel.LIGHT, 5)));
        assertEquals(1, queue.size());
        queue.pollBlocking(0);
        // Once polled, the chunk can be queued again.
        assertTrue(queue.submit(task(3, 3, WarmingLevel.FULL, 10)));
    }

    @Test
    void staleTasksBackpressureAndFarTasksAreDropped() throws InterruptedException {
        WarmingQueue queue = new WarmingQueue();
        queue.submit(task(1, 1, WarmingLevel.FULL, 0));
        for (int z = -3; z <= 3; z++) {
            queue.submit(task(4, z, WarmingLevel.FULL, 30_000));
            queue.submit(task(-4, z, WarmingLevel.LIGHT, 30_000));
        }
        // At 30_001 with a limit of 30_000, only the task created at 0 is past it, so 15 tasks
        // drop to 14.
        queue.removeStale(30_001, 30_000);
        assertEquals(14, queue.size());

        // Least urgent first: the LIGHT tasks behind, then the FULL tasks farthest off the line of travel.
        assertEquals(11, queue.applyBackpressure(3));
        // (4, 0) is more than 4 chunks from both players; (4, 1) and (4, -1) are each near one.
        queue.removeOutsideAllPlayers(List.of(new int[]{4, 5}, new int[]{0, -5}), 4);
        // (4, 1) is 4 from (4, 5), and (4, -1) is 4 on both axes from (0, -5), so the limit of 4
        // is inclusive; (4, 0) is 5 from each player.
        assertEquals(Set.of("F4,1", "F4,-1"), new HashSet<>(drain(queue)));
    }

    @Test
    void trailingConeLeavesOutChunksBehind() {
        // A threshold of -0.5: chunks at more than 120 degrees from the direction fall out.
        double cos60 = -Math.cos(Math.toRadians(60));
        assertFalse(DirectionalBias.includeInNoiseTier(1, 0, -10, 0, 0, 0, cos60));
        // (-10, 5) against (1, 0) has a cosine of -10 / sqrt(125), about -0.89, below -0.5, so it
        // is left out.
        assertFalse(DirectionalBias.includeInNoiseTier(1, 0, -10, 5, 0, 0, cos60));
        // (-5, 10) has a cosine of about -0.45, above -0.5, so it is kept.
        assertTrue(DirectionalBias.includeInNoiseTier(1, 0, -5, 10, 0, 0, cos60));
        assertTrue(DirectionalBias.includeInNoiseTier(1, 0, 0, 10, 0, 0, cos60));
        // With a zero direction, even a chunk straight behind is kept.
        assertTrue(DirectionalBias.includeInNoiseTier(0, 0, -10, 0, 0, 0, cos60));
    }
}
