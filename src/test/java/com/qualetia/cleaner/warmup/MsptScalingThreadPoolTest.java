package com.qualetia.cleaner.warmup;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Worker scaling against the server's average tick time. The range is set to 1..4 threads and the
 * evaluation and hysteresis clocks are wound back through reflection, instead of needing 8 cores
 * and waiting the real 3 s and 5 s.
 */
class MsptScalingThreadPoolTest {

    @TempDir
    Path dir;

    @Test
    void growsOnLowShrinksOnHighAndBrakesAfterTwoVeryHigh() throws Exception {
        MinecraftServer server = new MinecraftServer(dir, 1L, 2);
        MsptScalingThreadPool pool = new MsptScalingThreadPool(new WarmingQueue(),
                () -> LockSupport.parkNanos(1_000_000), 25, 0);
        set(pool, "minThreads", 1);
        set(pool, "maxThreads", 4);
        try {
            mspt(server, 10);
            // 10 ms is low load: each evaluation past the hysteresis adds one thread, stopping at
            // maxThreads 4.
            assertEquals(2, evaluate(pool, server, true));
            // Within 5 s of the last change: no step.
            assertEquals(2, evaluate(pool, server, false));
            assertEquals(3, evaluate(pool, server, true));
            assertEquals(4, evaluate(pool, server, true));
            assertEquals(4, evaluate(pool, server, true));

            mspt(server, 47);
            // 47 ms is high but not above 50: one thread fewer.
            assertEquals(3, evaluate(pool, server, true));

            // Above 50 ms: the first evaluation steps (hysteresis permitting), the second drops to the minimum.
            mspt(server, 60);
            // The hysteresis clock was not wound back, so the count stays at 3.
            assertEquals(3, evaluate(pool, server, false));
            // The second reading above 50 ms in a row goes straight to minThreads, without waiting
            // out the hysteresis.
            assertEquals(1, evaluate(pool, server, false));
        } finally {
            pool.shutdown();
        }
    }

    /** Runs one evaluation now, optionally with the last scaling change long past. */
    private static int evaluate(MsptScalingThreadPool pool, MinecraftServer server, boolean hysteresisOver) throws Exception {
        set(pool, "lastEvalTimeMs", 0L);
        if (hysteresisOver) set(pool, "lastScaleChangeMs", 0L);
        // With lastEvalTimeMs at 0 the 3 s evaluation interval is long past, so this call acts at
        // once.
        pool.evaluateMspt(server);
        return pool.getTargetThreadCount();
    }

    private static void mspt(MinecraftServer server, long ms) {
        // 100 samples fill the server's whole 100-tick window, so the average is exactly ms (10 ms
        // gives 10 000 000 ns).
        for (int i = 0; i < 100; i++) server.recordTickTime(ms * 1_000_000);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = MsptScalingThreadPool.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
