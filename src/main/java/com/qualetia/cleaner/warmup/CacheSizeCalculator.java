package com.qualetia.cleaner.warmup;

/**
 * Calculates cache max sizes from a target memory budget in MB.
 *
 * <p><b>Three-cache memory budget</b> split by fixed ratios:</p>
 * <ul>
 *   <li>Noise cache: 25% of budget</li>
 *   <li>Width cache: 20% of budget</li>
 *   <li>Stability cache: 53% of budget</li>
 * </ul>
 *
 * <p><b>Entry size estimates:</b></p>
 * <ul>
 *   <li>Noise entry: 70B</li>
 *   <li>Width entry: 72B</li>
 *   <li>Stability entry: 90B</li>
 * </ul>
 *
 * @see CacheSizeCalculator#calculate(PreprocessConfig)
 */
public final class CacheSizeCalculator {

    private CacheSizeCalculator() {}

    // ------------------------------------------------------------------ //
    //  Entry size estimates (bytes)
    // ------------------------------------------------------------------ //

    /** Estimated bytes per noise cache entry. */
    private static final int NOISE_ENTRY_SIZE = 70;

    /** Estimated bytes per width cache entry. */
    private static final int WIDTH_ENTRY_SIZE = 72;

    /** Estimated bytes per stability cache entry. */
    private static final int STABILITY_ENTRY_SIZE = 90;

    // ------------------------------------------------------------------ //
    //  Budget split
    // ------------------------------------------------------------------ //

    /** Noise cache gets 25% of total budget. */
    private static final double NOISE_RATIO = 0.25;

    /** Width cache gets 20% of total budget. */
    private static final double WIDTH_RATIO = 0.20;

    /** Stability cache gets 53% of total budget. */
    private static final double STABILITY_RATIO = 0.53;

    /** Budget as fraction of maxMemory for heap-based sizing. */
    private static final double DEFAULT_HEAP_PERCENT = 0.02;

    /** Minimum cache sizes for each cache type. */
    private static final int MIN_CACHE_SIZE = 1000;

    // ------------------------------------------------------------------ //
    //  Result record
    // ------------------------------------------------------------------ //

    /**
     * Computed cache sizes derived from the memory budget.
     */
    public record CacheSizes(
            int noiseMaxSize,
            int widthMaxSize,
            int stabilityMaxSize
    ) {}

    // ------------------------------------------------------------------ //
    //  Main calculation
    // ------------------------------------------------------------------ //

    /**
     * Calculate cache sizes from a memory budget in MB.
     *
     * @param cacheMemoryMB total memory budget in MB
     * @return computed cache sizes derived from the budget
     */
    public static CacheSizes calculate(int cacheMemoryMB) {
        // Widened to long before multiplying, so budgets of 2048 MB and above do not overflow int.
        return calculateFromBudget((long) cacheMemoryMB * 1024L * 1024L);
    }

    /**
     * Calculate cache sizes from a PreprocessConfig.
     *
     * @param config effective warming config
     * @return computed cache sizes from cache_memory_mb
     */
    public static CacheSizes calculate(PreprocessConfig config) {
        return calculate(config.cacheMemoryMB());
    }

    /**
     * Calculate cache sizes based on available JVM heap.
     * Uses 2% of maxMemory as the total budget.
     */
    public static CacheSizes calculateFromHeap() {
        long maxHeap = Runtime.getRuntime().maxMemory();
        // Example: a 4 GiB max heap gives about 85.9 MB of total budget.
        return calculateFromBudget((long) (maxHeap * DEFAULT_HEAP_PERCENT));
    }

    // ------------------------------------------------------------------ //
    //  Internal
    // ------------------------------------------------------------------ //

    private static CacheSizes calculateFromBudget(long totalBudget) {
        // A zero or negative budget, for example from a non-positive config value, falls back to
        // the minimum size for every cache.
        if (totalBudget <= 0) {
            return new CacheSizes(MIN_CACHE_SIZE, MIN_CACHE_SIZE, MIN_CACHE_SIZE);
        }

        // The ratios add up to 0.98, so about 2% of the budget is never assigned to any cache.
        long noiseBudget = (long) (totalBudget * NOISE_RATIO);
        long widthBudget = (long) (totalBudget * WIDTH_RATIO);
        long stabilityBudget = (long) (totalBudget * STABILITY_RATIO);

        // Example: 128 MB is 134217728 bytes, and 25% of that over 70 B gives 479349 noise
        // entries. Every size is floored at 1000, so real memory can exceed a tiny budget. The int
        // cast truncates once a budget is above about 150 GB.
        int noiseMaxSize = Math.max(MIN_CACHE_SIZE, (int) (noiseBudget / NOISE_ENTRY_SIZE));
        int widthMaxSize = Math.max(MIN_CACHE_SIZE, (int) (widthBudget / WIDTH_ENTRY_SIZE));
        int stabilityMaxSize = Math.max(MIN_CACHE_SIZE, (int) (stabilityBudget / STABILITY_ENTRY_SIZE));

        return new CacheSizes(noiseMaxSize, widthMaxSize, stabilityMaxSize);
    }
}
