package com.qualetia.cleaner.warmup;

import com.qualetia.cleaner.CleanerMod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

/**
 * Dedicated thread pool for predictive chunk warming with dynamic MSPT-based scaling.
 *
 * <p><b>Scaling strategy:</b></p>
 * <ul>
 *   <li>Base thread count = max(1, totalCores / 4)</li>
 *   <li>MSPT is evaluated at most every 3s</li>
 *   <li>If MSPT > 45ms in an evaluation → reduce by 1</li>
 *   <li>If MSPT < 25ms in an evaluation → increase by 1</li>
 *   <li>If MSPT > 50ms in 2 consecutive evaluations → drop to minimum</li>
 *   <li>Hysteresis: minimum 5s between scaling changes</li>
 *   <li>Max threads capped at totalCores / 2</li>
 * </ul>
 */
public class MsptScalingThreadPool {

    // ============== SCALING THRESHOLDS ==============

    /** MSPT above this in an evaluation → reduce threads. */
    private static final double MSPT_HIGH = 45.0;

    /** MSPT below this in an evaluation → increase threads. */
    private static final double MSPT_LOW = 25.0;

    /** Minimum milliseconds between scaling changes. */
    private static final long HYSTERESIS_MS = 5000;

    /** Milliseconds between MSPT evaluations. */
    private static final long EVAL_INTERVAL_MS = 3000;

    // ============== CONFIG ==============

    private final int minThreads;
    private final int maxThreads;
    private final AtomicInteger targetThreadCount;
    private final AtomicInteger activeThreadCount = new AtomicInteger(0);
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    // ============== EXECUTION ==============

    private final WarmingQueue warmingQueue;
    private final java.lang.Runnable taskExecutor;
    private final int workerSleepMs;

    private final List<Thread> workers = new ArrayList<>();
    private final Object workerLock = new Object();

    // ============== MSPT EVALUATION STATE ==============

    private volatile long lastEvalTimeMs = 0;
    private volatile long lastScaleChangeMs = 0;

    // Emergency brake: two consecutive evaluations above this drop straight to minimum
    private static final double EMERGENCY_MSPT = 50.0;
    private int consecutiveHighMspt = 0;

    /**
     * Create a new scaling thread pool.
     *
     * @param warmingQueue      the warming queue to drain
     * @param taskExecutor      runnable that executes one warming task
     * @param workerSleepMs     configured worker sleep in milliseconds
     * @param configuredThreadCount 0 = auto, positive = fixed
     */
    public MsptScalingThreadPool(WarmingQueue warmingQueue,
                                  java.lang.Runnable taskExecutor,
                                  int workerSleepMs,
                                  int configuredThreadCount) {
        this.warmingQueue = warmingQueue;
        this.taskExecutor = taskExecutor;
        this.workerSleepMs = workerSleepMs;

        int cores = Runtime.getRuntime().availableProcessors();
        // Example: 16 cores give a range of 4 to 8 threads, and 1 to 3 cores give exactly 1.
        this.minThreads = Math.max(1, cores / 4);
        this.maxThreads = Math.max(minThreads, cores / 2);

        int initialCount;
        if (configuredThreadCount > 0) {
            // A fixed count is capped at the maximum but not raised to the minimum; evaluateMspt
            // can still move it anywhere in the range.
            initialCount = Math.min(configuredThreadCount, maxThreads);
        } else {
            initialCount = minThreads;
        }
        this.targetThreadCount = new AtomicInteger(initialCount);

        this.lastEvalTimeMs = System.currentTimeMillis();
        this.lastScaleChangeMs = System.currentTimeMillis();
    }

    // ============== LIFECYCLE ==============

    /** Start the initial set of worker threads. */
    public void start() {
        synchronized (workerLock) {
            int count = targetThreadCount.get();
            for (int i = 0; i < count; i++) {
                spawnWorker();
            }
        }
        CleanerMod.LOGGER.info("Warming thread pool started with {} threads (range: {}-{})",
                targetThreadCount.get(), minThreads, maxThreads);
    }

    /**
     * Evaluate MSPT and adjust thread count if needed.
     */
    public void evaluateMspt(MinecraftServer server) {
        if (shuttingDown.get()) return;

        long now = System.currentTimeMillis();
        // evaluateMspt is called often but acts at most once every 3 s, and the counters below are
        // not synchronized, so it expects a single caller thread.
        if (now - lastEvalTimeMs < EVAL_INTERVAL_MS) return;
        lastEvalTimeMs = now;

        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;

        // Emergency brake: drop to minimum after two consecutive evaluations above the emergency MSPT
        if (mspt > EMERGENCY_MSPT) {
            consecutiveHighMspt++;
            // Two evaluations in a row means at least 6 s above 50 ms. The emergency drop ignores
            // hysteresis, and a third high reading returns early again without any stepwise
            // change.
            if (consecutiveHighMspt >= 2) {
                int current = targetThreadCount.get();
                if (current > minThreads) {
                    // Only the target is lowered; surplus workers notice and exit on their next
                    // loop pass.
                    targetThreadCount.set(minThreads);
                    lastScaleChangeMs = now;
                    CleanerMod.LOGGER.debug("Emergency MSPT brake: {} -> {} (MSPT: {})",
                            current, minThreads, String.format("%.1f", mspt));
                }
                return;
            }
        } else {
            consecutiveHighMspt = 0;
        }

        int current = targetThreadCount.get();
        int desired = current;

        if (mspt > MSPT_HIGH && current > minThreads) {
            desired = current - 1;
        } else if (mspt < MSPT_LOW && current < maxThreads) {
            desired = current + 1;
        }

        if (desired != current) {
            // Hysteresis: minimum time between changes
            if (now - lastScaleChangeMs < HYSTERESIS_MS) return;

            lastScaleChangeMs = now;
            targetThreadCount.set(desired);
            adjustWorkerCount(desired);
            CleanerMod.LOGGER.debug("Warming threads adjusted: {} -> {} (MSPT: {})",
                    current, desired, String.format("%.1f", mspt));
        }
    }

    // ============== INTERNALS ==============

    private void adjustWorkerCount(int target) {
        synchronized (workerLock) {
            int current = activeThreadCount.get();
            // Only growth spawns threads; shrinking relies on workers comparing the active count
            // with the target.
            if (target > current) {
                // Spawn missing threads
                for (int i = current; i < target; i++) {
                    spawnWorker();
                }
            }
            // For reduction, excess threads will exit on their next loop
            // (they read targetThreadCount when checking whether to continue)
        }
    }

    private void spawnWorker() {
        // The counter is raised before the thread starts, so the new worker does not see itself as
        // surplus and exit at once.
        int id = activeThreadCount.incrementAndGet();
        Thread t = new Thread(this::workerLoop);
        // Ids come from the active count, so after scale-down and regrowth two live threads can
        // share a name.
        t.setName("BiomeCleaner-Warmer-" + id);
        // Daemon threads do not keep the JVM alive if shutdown is never called.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        synchronized (workerLock) {
            workers.add(t);
        }
    }

    private void workerLoop() {
        boolean scaleDownExit = false;
        try {
            while (!shuttingDown.get()) {
                // Scale-down: if more threads are active than targeted, exit.
                // Uses atomic decrement to prevent race where multiple threads exit simultaneously.
                if (activeThreadCount.get() > targetThreadCount.get()) {
                    // Decrementing first, then checking, makes each surplus thread claim one slot
                    // atomically; if the result drops below target, the slot is given back.
                    int after = activeThreadCount.decrementAndGet();
                    if (after >= targetThreadCount.get()) {
                        // Still at or above target after decrementing — this thread exits.
                        scaleDownExit = true;
                        return;
                    }
                    // False alarm: another thread already exited. Re-increment so we stay.
                    activeThreadCount.incrementAndGet();
                }

                // taskExecutor controls pacing: workerSleepMs is stored but never used in this
                // loop, so an executor that returns at once makes the loop spin.
                taskExecutor.run();
            }
        } finally {
            // If we exited due to shutdown (not scale-down), decrement now.
            // Scale-down exits already decremented above.
            if (!scaleDownExit) {
                // Decrements only for exits not already counted, so the count cannot go down twice
                // for one thread.
                activeThreadCount.decrementAndGet();
            }
            synchronized (workerLock) {
                workers.remove(Thread.currentThread());
            }
        }
    }

    /** Shut down all worker threads. Blocks until they complete or timeout. */
    public void shutdown() {
        shuttingDown.set(true);
        List<Thread> snapshot;
        synchronized (workerLock) {
            for (Thread t : workers) {
                // Interrupting only wakes workers that are blocked; the loop exits because the
                // shuttingDown flag is set.
                t.interrupt();
            }
            snapshot = new ArrayList<>(workers);
        }
        // Wait for threads to finish before clearing the workers list
        long deadline = System.currentTimeMillis() + HYSTERESIS_MS;
        for (Thread t : snapshot) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) break;
            try {
                t.join(remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        synchronized (workerLock) {
            // Cleared even if some threads are still running; their own finally block then removes
            // nothing.
            workers.clear();
        }
    }

    // ============== ACCESSORS ==============

    public int getTargetThreadCount() { return targetThreadCount.get(); }
    public int getActiveThreadCount() { return activeThreadCount.get(); }
    public int getMinThreads() { return minThreads; }
    public int getMaxThreads() { return maxThreads; }
    public boolean isShuttingDown() { return shuttingDown.get(); }
}
