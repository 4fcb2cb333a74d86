/*
 * Drives PreprocessManager the way the tick hook does, against a server with its own world folder
 * and seed and one player at block (8, 8) in the overworld. One test walks the player east and
 * waits until chunks past the forecast are prepared. The other writes a region file header and
 * waits for the scan to mark the chunks it lists. Worker results arrive on other threads, so both
 * poll with waitFor. Afterwards the manager is shut down and CleanerProcessor's static caches are
 * cleared, so the next test starts empty.
 */
package com.qualetia.cleaner.warmup;

import com.qualetia.cleaner.CleanerProcessor;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Warming as the mod's tick hook drives it: prediction, scans, queue, workers, prepared store. */
class PreprocessManagerTest {

    /**
     * The first test requires the forecast to reach beyond this distance ahead of the player.
     */
    private static final int VIEW_DISTANCE = 2;

    @TempDir
    Path dir;
    private MinecraftServer server;
    private ServerPlayer player;
    private PreprocessManager manager;

    @BeforeEach
    void start() {
        // Set first, so the game folder is the temp folder while the server and manager are built.
        System.setProperty("fabric.gameDir", dir.toString());
        server = new MinecraftServer(dir.resolve("world"), 12345L, VIEW_DISTANCE);
        player = new ServerPlayer(UUID.randomUUID(), 8, 8);
        server.overworld().players().add(player);
        manager = new PreprocessManager(PreprocessConfig.defaults(), new WarmupStats());
    }

    @AfterEach
    void stop() {
        manager.shutdown();
        CleanerProcessor.clearAllCaches();
        System.clearProperty("fabric.gameDir");
    }

    @Test
    void movingPlayerGetsChunksPreparedAheadOfItsForecast() throws InterruptedException {
        // 4 blocks per tick toward +X, with a pause per tick so the worker keeps pace as on a server.
        for (int t = 0; t < 120; t++) {
            // 120 ticks at 4 blocks each move the player from x = 8 to 484, chunk 30.
            player.setPos(8 + 4.0 * t, 64, 8);
            manager.tick(server);
            Thread.sleep(10);
        }
        ChunkPredictor.PredictionSnapshot snapshot = manager.getPlayerSnapshot(player.getUUID());
        // The horizon is counted in ticks, and dividing by the interval gives prediction cycles;
        // for example, 40 over 5 gives 8. The double cast keeps a fractional part.
        double cycles = (double) manager.getTuningController().getPredictionHorizon() / PreprocessConfig.PREDICTION_INTERVAL;
        int[] forecast = snapshot.forecastChunk(cycles);
        assertTrue(forecast[0] > snapshot.playerChunkX() + VIEW_DISTANCE, "forecast beyond view distance ahead");

        PreparedChunkStore store = manager.getGeneratorContext().preparedChunks();
        // The three chunks just past the forecast along +X, on the same row, must all be prepared.
        assertTrue(waitFor(() -> IntStream.rangeClosed(1, 3).allMatch(dx -> store.contains(forecast[0] + dx, forecast[1]))),
                "prepared ahead of the forecast");
        assertTrue(manager.getStats().getFullProcessed() > 0);
    }

    @Test
    void regionHeaderMarksTheChunksItLists() throws Exception {
        // Location table of region (0, 0), x-fastest: chunk (3, 4) stored, (4, 3) not.
        ByteBuffer header = ByteBuffer.allocate(4096);
        // The entry index is x + z * 32, so (3, 4) is 131, at byte 524. In the Anvil format, the
        // value 2 << 8 | 1 means sector offset 2 and length 1. The entry for (4, 3), index 100,
        // stays zero.
        header.putInt((3 + 4 * 32) * 4, 2 << 8 | 1);
        Path region = Files.createDirectories(dir.resolve("world").resolve("region"));
        // 4096 bytes is the location table alone, written as the file for region (0, 0).
        Files.write(region.resolve("r.0.0.mca"), header.array());

        // One full prediction interval of ticks, within which the manager must start the scan
        // waited for below.
        for (int t = 0; t < PreprocessConfig.PREDICTION_INTERVAL; t++) {
            manager.tick(server);
        }
        WarmupState state = WarmupState.getInstance();
        assertTrue(waitFor(() -> state.hasRegionBeenScanned(0, 0) && state.hasBiomeStageReached(3, 4)));
        assertFalse(state.hasBiomeStageReached(4, 3));
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 s and gives false on timeout, so a failing test ends
        // instead of hanging.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(20);
        }
        return true;
    }
}
