/*
 * Checks that AdaptiveTuningController, fed by WarmupStats counters, acts once per 100 ticks and
 * only on what happened since its last evaluation, and that queue depth throttles it in proportion
 * to the player count.
 */
package com.qualetia.cleaner.warmup;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdaptiveTuningControllerTest {

    private static void ticks(AdaptiveTuningController controller, int n) {
        for (int i = 0; i < n; i++) controller.tick();
    }

    @Test
    void latenessLooksFartherAheadWasteNearerAndOnlyOverTheLastInterval() {
        WarmupStats stats = new WarmupStats();
        WarmingQueue queue = new WarmingQueue();
        AdaptiveTuningController controller = new AdaptiveTuningController(stats, queue);

        for (int i = 0; i < 20; i++) stats.recordWarmingHit(1);
        for (int i = 0; i < 5; i++) stats.recordWarmingLate(1);
        ticks(controller, 99);
        assertEquals(40, controller.getPredictionHorizon());
        // The 100th tick is the first evaluation: 5 late out of 25 warmed raises the horizon from
        // its starting 40 to 50 and sets the cone angle to 55.
        controller.tick();
        assertEquals(50, controller.getPredictionHorizon());
        assertEquals(55.0, controller.getConeAngle());

        // Nothing new happened: the old lateness does not push again.
        ticks(controller, 100);
        assertEquals(50, controller.getPredictionHorizon());

        // 30 results prepared, 5 used.
        for (int i = 0; i < 30; i++) stats.recordFullProcessed(1);
        for (int i = 0; i < 5; i++) stats.recordEntryUsed();
        ticks(controller, 100);
        // The waste pulls the horizon back by 10, to 40, and widens the cone to 60.
        assertEquals(40, controller.getPredictionHorizon());
        assertEquals(60.0, controller.getConeAngle());
    }

    @Test
    void throttledWhenTheQueueIsTooDeepForThePlayers() {
        WarmingQueue queue = new WarmingQueue();
        AdaptiveTuningController controller = new AdaptiveTuningController(new WarmupStats(), queue);
        for (int x = 0; x <= PreprocessConfig.MAX_QUEUE_SIZE; x++) {
            // Each x is a separate chunk, so none is refused as a duplicate, and the queue ends
            // one past MAX_QUEUE_SIZE.
            queue.submit(new ChunkTask(x, 0, x, 0, ChunkTask.WarmingLevel.FULL, 1));
        }
        assertTrue(controller.isThrottled());
        // With two players, the same depth is no longer too deep.
        controller.setPlayerCount(2);
        assertFalse(controller.isThrottled());
    }
}
