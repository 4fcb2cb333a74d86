/*
 * Checks WarmupState's warming records and its forgetting of chunks and regions far from players.
 * getInstance gives one shared instance, so each test clears it afterwards.
 */
package com.qualetia.cleaner.warmup;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WarmupStateTest {

    private final WarmupState state = WarmupState.getInstance();

    @AfterEach
    void clear() {
        state.clear();
    }

    @Test
    void warmingRecordIsReadOnceAndTellsWhetherItCompleted() {
        state.markWarmupStarted(1, 1);
        state.markWarmupStarted(2, 2);
        state.markWarmupCompleted(2, 2);
        assertFalse(state.checkAndRemoveWarming(1, 1).completed());
        assertTrue(state.checkAndRemoveWarming(2, 2).completed());
        // The previous read removed the record, so a second read gives null.
        assertNull(state.checkAndRemoveWarming(2, 2));
    }

    @Test
    void distantChunksAndRegionsAreForgotten() {
        state.markBiomeStageReached(10, 0);
        state.markBiomeStageReached(200, 0);
        state.markRegionScanned(0, 0);
        state.markRegionScanned(6, 0);
        // With one player at chunk (0, 0) and a reach of 128, chunk 10 stays and chunk 200 goes,
        // and so does region 6.
        state.evictDistantReachedChunks(List.of(new int[]{0, 0}), 128);
        assertTrue(state.hasBiomeStageReached(10, 0));
        assertFalse(state.hasBiomeStageReached(200, 0));
        assertTrue(state.hasRegionBeenScanned(0, 0));
        // Region 6 spans chunks 192..223: scanned again when a player comes back.
        assertFalse(state.hasRegionBeenScanned(6, 0));
    }
}
