/*
 * Checks ChunkPredictor at 250 ms steps: a trend builds while the player walks east, a jump of
 * thousands of blocks resets it, and a player who stays still is predicted along the look
 * direction. The private per-player state is reached through reflection, so the stationary clock
 * can be wound back instead of waiting.
 */
package com.qualetia.cleaner.warmup;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Prediction at the manager's interval (5 ticks = 250 ms). */
class ChunkPredictorTest {

    @Test
    void teleportResetsAndStandingStillTurnsToTheLookDirection() throws Exception {
        ChunkPredictor predictor = new ChunkPredictor();
        ServerPlayer player = new ServerPlayer(UUID.randomUUID(), 0, 0);
        for (int i = 0; i <= 10; i++) {
            // 20 blocks per 250 ms step, over 11 updates, gives a steady eastward trend.
            player.setPos(20.0 * i, 64, 0);
            predictor.update(player, 250);
        }
        assertTrue(predictor.getSnapshot(player.getUUID(), 250).trendX() > 1);

        player.setPos(5000, 64, -5000);
        ChunkPredictor.PredictionSnapshot teleported = predictor.update(player, 250);
        assertEquals(0.0, teleported.trendX());
        assertEquals(5000 / 16, teleported.playerChunkX());
        // Chunk coordinates floor: -5000 / 16 truncates to -312 in Java, but -312.5 floors to
        // -313.
        assertEquals(-5000 / 16 - 1, teleported.playerChunkZ());

        // Still for 3 s, facing west (yaw 90): the wait is wound back instead of slept through.
        player.setYRot(90);
        // The first update after stopping does not count as stationary yet.
        assertFalse(predictor.update(player, 250).stationary());
        state(predictor, player).stationarySinceMs -= 3_000;
        ChunkPredictor.PredictionSnapshot still = predictor.update(player, 250);
        assertTrue(still.stationary());
        // Yaw 90 gives (-1, 0), the -X axis, as Minecraft's west facing.
        assertArrayEquals(new double[]{-1, 0}, still.effectiveDirection(), 1e-9);
    }

    @SuppressWarnings("unchecked")
    private static ChunkPredictor.PlayerPredictionState state(ChunkPredictor predictor, ServerPlayer player) throws Exception {
        // The map is keyed by player UUID, so the lookup finds the state that the updates above
        // created.
        Field f = ChunkPredictor.class.getDeclaredField("playerStates");
        f.setAccessible(true);
        return ((Map<UUID, ChunkPredictor.PlayerPredictionState>) f.get(predictor)).get(player.getUUID());
    }
}
