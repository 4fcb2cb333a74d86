package com.qualetia.cleaner.warmup;

/**
 * Converts a memory budget into maximum cache entry counts.
 * Pure Java, immutable output, no Minecraft dependencies.
 *
 * <p>The budget is split 25/20/53 between the noise, width and stability
 * caches (leaving 2% of it unassigned), and each share is divided by an
 * estimated per-entry size. Every cache gets at least
 * {@code MIN_CACHE_SIZE} entries.</p>
 */
public final class CacheSizeCalculator {

    /** Estimated bytes per noise cache entry. */
    private static final int NOISE_ENTRY_SIZE = 70;
    /** Estimated bytes per width cache entry. */
    private static final int WIDTH_ENTRY_SIZE = 72;
    /** Estimated bytes per stability cache entry. */
    private static final int STABILITY_ENTRY_SIZE = 90;

    /**
     * The shares add up to 0.98. For example, a 1024 MB budget is 1073741824 bytes, giving a
     * 268435456-byte noise share, which is 3834792 entries at 70 bytes each.
     */
    private static final double NOISE_RATIO = 0.25;
    private static final double WIDTH_RATIO = 0.20;
    /**
     * For a 1024 MB budget, the stability share truncates to 569083084 bytes, which is 6323145
     * entries.
     */
    private static final double STABILITY_RATIO = 0.53;

    /** Fraction of -Xmx claimed when no explicit budget is configured. */
    private static final double DEFAULT_HEAP_PERCENT = 0.02;

    /**
     * This floor applies to each cache separately, including when the budget is zero or negative.
     */
    private static final int MIN_CACHE_SIZE = 1_000;

    private CacheSizeCalculator() {}

    public record CacheSizes(int noiseMaxSize, int widthMaxSize, int stabilityMaxSize) {
    }

    /**
     * A cache-size result plus the budget context it was derived from,
     * so callers can log how the sizes were chosen.
     */
    public record CacheSizing(CacheSizes sizes, int budgetMb, boolean heapDerived, long maxHeapMb) {
    }

    /** Explicit budget: {@code cacheMemoryMB} megabytes split 25/20/53. */
    public static CacheSizes calculate(int cacheMemoryMB) {
        // The widening to long happens before the multiplication, so large megabyte values do not
        // overflow int.
        long totalBudget = (long) cacheMemoryMB * 1024L * 1024L;
        return calculateFromBudget(totalBudget);
    }

    /**
     * Runtime entry point: uses {@code cacheMemoryMB} if it is positive,
     * otherwise falls back to 2% of the maximum heap. The result carries
     * the budget used, whether it came from the heap fallback, and the
     * maximum heap size.
     */
    public static CacheSizing calculateRuntime(int cacheMemoryMB) {
        // Zero or negative means "not configured" and selects the heap fallback.
        if (cacheMemoryMB > 0) {
            return new CacheSizing(calculate(cacheMemoryMB), cacheMemoryMB, false,
                    runtimeMaxHeapMb());
        }
        long maxHeap = Runtime.getRuntime().maxMemory();
        // With a 4096 MB maximum heap, this gives about 81.92 MB, which is reported as 81 MB.
        long totalBudget = (long) (maxHeap * DEFAULT_HEAP_PERCENT);
        // The reported budget is at least 1 MB even if the byte budget rounds down below that.
        int budgetMb = (int) Math.max(1L, totalBudget / (1024L * 1024L));
        return new CacheSizing(calculateFromBudget(totalBudget), budgetMb, true,
                maxHeap / (1024L * 1024L));
    }

    /** Budget from {@code cacheMemoryMB} in the config. */
    public static CacheSizes calculate(PreprocessConfig config) {
        return calculate(config.cacheMemoryMB());
    }

    /**
     * Default budget: 2% of {@code Runtime.getRuntime().maxMemory()}.
     */
    public static CacheSizes calculateFromHeap() {
        long maxHeap = Runtime.getRuntime().maxMemory();
        long totalBudget = (long) (maxHeap * DEFAULT_HEAP_PERCENT);
        return calculateFromBudget(totalBudget);
    }

    /** {@code Runtime.getRuntime().maxMemory()} in whole megabytes, for log context. */
    private static long runtimeMaxHeapMb() {
        return Runtime.getRuntime().maxMemory() / (1024L * 1024L);
    }

    private static CacheSizes calculateFromBudget(long totalBudget) {
        // A budget that is zero or below gives every cache exactly MIN_CACHE_SIZE entries.
        if (totalBudget <= 0) {
            return new CacheSizes(MIN_CACHE_SIZE, MIN_CACHE_SIZE, MIN_CACHE_SIZE);
        }

        // Each share is truncated to whole bytes, and each division below truncates to whole
        // entries.
        long noiseBudget = (long) (totalBudget * NOISE_RATIO);
        long widthBudget = (long) (totalBudget * WIDTH_RATIO);
        long stabilityBudget = (long) (totalBudget * STABILITY_RATIO);

        int noiseMaxSize = Math.max(MIN_CACHE_SIZE, (int) (noiseBudget / NOISE_ENTRY_SIZE));
        int widthMaxSize = Math.max(MIN_CACHE_SIZE, (int) (widthBudget / WIDTH_ENTRY_SIZE));
        int stabilityMaxSize = Math.max(MIN_CACHE_SIZE, (int) (stabilityBudget / STABILITY_ENTRY_SIZE));

        return new CacheSizes(noiseMaxSize, widthMaxSize, stabilityMaxSize);
    }
}
