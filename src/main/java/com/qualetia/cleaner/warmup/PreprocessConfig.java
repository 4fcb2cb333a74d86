/*
 * Holds the warmup preprocessing settings. Four values come from the runtime warmup config or from
 * platform defaults, while the rest of the tuning values are fixed constants that the accessor
 * methods return regardless of how the record was built.
 */
package com.qualetia.cleaner.warmup;

import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.config.WarmupRuntimeConfig;

public record PreprocessConfig(
    boolean enabled,
    int threadCount,
    int cacheMemoryMB,
    int sizeThreshold
) {
    public static final int PREDICTION_INTERVAL = 5;
    public static final long STALE_TASK_TIMEOUT = 30_000;
    public static final int MAX_QUEUE_SIZE = 500;
    public static final int WORKER_SLEEP_MS = 25;
    public static final int SHAPE_COVERAGE_FACTOR = 3;
    public static final int FULL_SCAN_BUDGET = 0;
    public static final int NOISE_SCAN_BUDGET = 0;
    public static final int FULL_SCAN_TIME_LIMIT_MS = 4;

    public int predictionInterval() { return PREDICTION_INTERVAL; }
    public long staleTaskTimeout() { return STALE_TASK_TIMEOUT; }
    public int maxQueueSize() { return MAX_QUEUE_SIZE; }
    public int workerSleepMs() { return WORKER_SLEEP_MS; }
    public int shapeCoverageFactor() { return SHAPE_COVERAGE_FACTOR; }
    public int fullScanBudget() { return FULL_SCAN_BUDGET; }
    public int noiseScanBudget() { return NOISE_SCAN_BUDGET; }
    public int fullScanTimeLimitMs() { return FULL_SCAN_TIME_LIMIT_MS; }

    /**
     * maxWorkerThreads becomes threadCount unchanged, so a non-positive value selects auto-sizing
     * in getActualThreadCount; the size threshold comes from the caller, not from the warmup
     * config.
     */
    public static PreprocessConfig fromWarmupConfig(WarmupRuntimeConfig warmup, int sizeThreshold) {
        return new PreprocessConfig(
                warmup.enabled(),
                warmup.maxWorkerThreads(),
                warmup.cacheMemoryMb(),
                sizeThreshold
        );
    }
    /**
     * Auto-sizing uses a quarter of the available processors and never less than one: 16
     * processors give 4, while 2 give 1 because 2/4 truncates to 0.
     */
    public int getActualThreadCount() {
        if (threadCount > 0) return threadCount;
        return Math.max(1, Runtime.getRuntime().availableProcessors() / 4);
    }
    /**
     * A thread count of 0 here means the worker count is chosen by getActualThreadCount.
     */
    public static PreprocessConfig defaults() {
        return new PreprocessConfig(
            true, 0, PlatformConfigReader.DEFAULT_CACHE_MEMORY_MB, PlatformConfigReader.DEFAULT_SIZE_THRESHOLD
        );
    }
}
