package com.qualetia.cleaner.warmup;

import java.util.concurrent.atomic.LongAdder;

/**
 * Counters of the warming system, recorded from the server thread, the coordinator and the
 * workers at once (hence {@link LongAdder}s). Every getter derives from what the
 * {@code record…} calls counted; a rate or average with nothing counted yet is 0.
 */
public class WarmupStats {

    /** A count with the sum of its durations, for averages. */
    private static final class Timing {
        /**
         * The count and the sum are separate adders, so a read made while add() runs may see one
         * without the other. An average can be off by that one sample.
         */
        final LongAdder count = new LongAdder();
        final LongAdder sumNs = new LongAdder();

        void add(long ns) {
            count.increment();
            sumNs.add(ns);
        }

        double averageMs() {
            long n = count.sum();
            // Dividing as double keeps the fraction: 3 samples summing 4_500_000 ns give 1.5 ms,
            // and no samples give 0.
            return n == 0 ? 0.0 : sumNs.sum() / (double) n / 1_000_000.0;
        }
    }

    private final LongAdder replacementCacheHits = new LongAdder();
    private final LongAdder replacementCacheMisses = new LongAdder();
    /**
     * Its count is both the warming-hit count and the lead-time sample count. The hit rate and the
     * lead time can never disagree on how many hits there were.
     */
    private final Timing warmingHits = new Timing();
    private final LongAdder warmingMisses = new LongAdder();
    /**
     * Its count is getLateChunks and its average is the "after start" figure of the summary. A
     * late chunk adds to neither the hits nor the misses.
     */
    private final Timing lateChunks = new Timing();
    private final LongAdder usedEntries = new LongAdder();
    private final LongAdder fullTierHits = new LongAdder();
    private final LongAdder fullTierMisses = new LongAdder();
    private final LongAdder noiseTierHits = new LongAdder();
    private final LongAdder noiseTierMisses = new LongAdder();
    private final LongAdder noiseCachePreWarmQuarts = new LongAdder();
    private final LongAdder noiseCacheProbeQuarts = new LongAdder();
    private final LongAdder fullWarmingPreWarmQuarts = new LongAdder();
    private final LongAdder fullWarmingProbeQuarts = new LongAdder();
    private final Timing missCost = new Timing();
    private final Timing warmingCost = new Timing();
    /**
     * Its count is getFullProcessed, from which getWastedEntries subtracts the used entries.
     */
    private final Timing fullProcessed = new Timing();
    private final Timing lightProcessed = new Timing();
    private final Timing fullWithNoiseWarm = new Timing();
    private final Timing fullWithoutNoiseWarm = new Timing();
    private final Timing evictionCycles = new Timing();
    private final LongAdder fullSubmitted = new LongAdder();
    private final LongAdder lightSubmitted = new LongAdder();
    private final LongAdder skippedStale = new LongAdder();
    private final LongAdder skippedCached = new LongAdder();
    private final LongAdder skippedByVanillaStatus = new LongAdder();
    /**
     * These two counters and the replacement cache counters are read only by getDetailedSummary.
     */
    private final LongAdder fullScanBudgetExhausted = new LongAdder();
    private final LongAdder fullScanTimeLimitExhausted = new LongAdder();
    private final LongAdder vanillaCheckCircuitTripped = new LongAdder();

    // ── Generation side (CleanerProcessor) ──

    public void recordReplacementCacheHit() { replacementCacheHits.increment(); }
    /**
     * Together with the hits, these appear only as the "store hits / misses" pair of the summary.
     */
    public void recordReplacementCacheMiss() { replacementCacheMisses.increment(); }
    /** A generated chunk found its warmed result, {@code leadTimeNs} after the result was ready. */
    public void recordWarmingHit(long leadTimeNs) { warmingHits.add(leadTimeNs); }
    public void recordWarmingMiss() { warmingMisses.increment(); }
    /** A generated chunk whose warming had started, {@code sinceStartNs} ago, but not finished. */
    public void recordWarmingLate(long sinceStartNs) { lateChunks.add(sinceStartNs); }
    public void recordEntryUsed() { usedEntries.increment(); }
    public void recordFullTierHit() { fullTierHits.increment(); }
    public void recordFullTierMiss() { fullTierMisses.increment(); }
    public void recordNoiseTierHit() { noiseTierHits.increment(); }
    public void recordNoiseTierMiss() { noiseTierMisses.increment(); }
    /**
     * The two sums grow independently. Their quotient is the share of probed quarts already warm,
     * e.g. 12 of 16 gives 0.75.
     */
    public void recordNoiseCacheProbe(int preWarmed, int probed) { noiseCachePreWarmQuarts.add(preWarmed); noiseCacheProbeQuarts.add(probed); }
    public void recordMissCost(long ns) { missCost.add(ns); }

    // ── Warming side (PreprocessManager) ──

    public void recordWarmingCost(long ns) { warmingCost.add(ns); }
    public void recordFullProcessed(long ns) { fullProcessed.add(ns); }
    public void recordLightProcessed(long ns) { lightProcessed.add(ns); }
    /**
     * This is the same pair as recordNoiseCacheProbe, kept apart for probes made while warming a
     * full task.
     */
    public void recordFullWarmingNoiseCacheProbe(int preWarmed, int probed) { fullWarmingPreWarmQuarts.add(preWarmed); fullWarmingProbeQuarts.add(probed); }
    public void recordFullWarmingWithNoiseWarm(long ns) { fullWithNoiseWarm.add(ns); }
    public void recordFullWarmingWithoutNoiseWarm(long ns) { fullWithoutNoiseWarm.add(ns); }
    public void recordEvictionCycle(long ns) { evictionCycles.add(ns); }
    public void recordPlayerFullSubmitted() { fullSubmitted.increment(); }
    public void recordPlayerLightSubmitted() { lightSubmitted.increment(); }
    public void recordSkippedStale() { skippedStale.increment(); }
    public void recordSkippedCached() { skippedCached.increment(); }
    public void recordSkippedByVanillaStatus() { skippedByVanillaStatus.increment(); }
    public void recordFullScanBudgetExhausted() { fullScanBudgetExhausted.increment(); }
    public void recordFullScanTimeLimitExhausted() { fullScanTimeLimitExhausted.increment(); }
    public void recordVanillaCheckCircuitTripped() { vanillaCheckCircuitTripped.increment(); }

    // ── Rates ──

    /** Warming hits / (warming hits + warming misses); late chunks are counted apart. */
    public double getWarmingHitRate() { return ratio(getWarmingHits(), getWarmingHits() + getWarmingMisses()); }

    /** Wasted entries / (wasted + used entries). */
    public double getWasteRate() { return ratio(getWastedEntries(), getWastedEntries() + getUsedEntries()); }

    /** Late chunks / (late + on-time chunks). */
    public double getLatenessRate() { return ratio(getLateChunks(), getLateChunks() + getOnTimeChunks()); }

    // ── Averages (ms) and their sample counts ──

    /** Mean lead time of the warming hits, from result ready to use. */
    public double getAverageLeadTimeMs() { return warmingHits.averageMs(); }
    /** Number of lead-time samples: one per warming hit. */
    public long getLeadTimeCount() { return warmingHits.count.sum(); }
    /** Mean proactive cost of a processed full warming task. */
    public double getAverageWarmingCostMs() { return warmingCost.averageMs(); }
    public long getWarmingCostCount() { return warmingCost.count.sum(); }
    /** Mean cost of cleaning a chunk on the generation thread after a store miss. */
    public double getAverageMissCostMs() { return missCost.averageMs(); }
    public long getMissCostCount() { return missCost.count.sum(); }
    /** Mean time of a processed full warming task (the same calls as the warming cost). */
    public double getAverageFullWarmingTimeMs() { return fullProcessed.averageMs(); }
    /** Mean time of a processed light (noise-only) warming task. */
    public double getAverageLightWarmingTimeMs() { return lightProcessed.averageMs(); }
    /** Mean full warming time when all 16 quarts of the chunk were already in the noise cache. */
    public double getAverageFullWarmingTimeWithNoiseWarmMs() { return fullWithNoiseWarm.averageMs(); }
    public long getFullWarmingCountWithNoiseWarm() { return fullWithNoiseWarm.count.sum(); }
    /** Mean full warming time when some of the chunk's quarts had to be computed. */
    public double getAverageFullWarmingTimeWithoutNoiseWarmMs() { return fullWithoutNoiseWarm.averageMs(); }
    public long getFullWarmingCountWithoutNoiseWarm() { return fullWithoutNoiseWarm.count.sum(); }
    /** Mean time of a cache trim that evicted something; the count is such trims. */
    public double getAverageEvictionTimeMs() { return evictionCycles.averageMs(); }
    public long getEvictionCycles() { return evictionCycles.count.sum(); }

    // ── Counts ──

    public long getWarmingHits() { return warmingHits.count.sum(); }
    public long getWarmingMisses() { return warmingMisses.sum(); }
    public long getLateChunks() { return lateChunks.count.sum(); }
    /** Chunks whose warmed result was there in time: the warming hits. */
    public long getOnTimeChunks() { return getWarmingHits(); }
    public long getUsedEntries() { return usedEntries.sum(); }

    /**
     * Prepared results not used (yet): full tasks processed minus entries used, at least 0.
     * Nothing reports a dropped entry, so results still waiting in the store count here too.
     */
    public long getWastedEntries() { return Math.max(0L, getFullProcessed() - getUsedEntries()); }

    public long getFullTierHits() { return fullTierHits.sum(); }
    public long getFullTierMisses() { return fullTierMisses.sum(); }
    public long getNoiseTierHits() { return noiseTierHits.sum(); }
    public long getNoiseTierMisses() { return noiseTierMisses.sum(); }
    public long getNoiseCachePreWarmQuarts() { return noiseCachePreWarmQuarts.sum(); }
    public long getNoiseCacheProbeQuarts() { return noiseCacheProbeQuarts.sum(); }
    public long getFullWarmingNoiseCachePreWarmQuarts() { return fullWarmingPreWarmQuarts.sum(); }
    public long getFullWarmingNoiseCacheProbeQuarts() { return fullWarmingProbeQuarts.sum(); }
    public long getFullSubmitted() { return fullSubmitted.sum(); }
    public long getLightSubmitted() { return lightSubmitted.sum(); }
    public long getFullProcessed() { return fullProcessed.count.sum(); }
    public long getLightProcessed() { return lightProcessed.count.sum(); }
    public long getSkippedStale() { return skippedStale.sum(); }
    public long getSkippedCached() { return skippedCached.sum(); }
    public long getSkippedByVanillaStatus() { return skippedByVanillaStatus.sum(); }
    public long getVanillaCheckCircuitTripped() { return vanillaCheckCircuitTripped.sum(); }

    /** Always 0: the queue refuses duplicates without reporting them here. */
    public long getSkippedDuplicate() { return 0L; }

    /** Always 0: nothing skips a task for being in the pipeline already. */
    public long getSkippedInPipeline() { return 0L; }

    /** One line of the main figures, for the shutdown log. */
    public String getDetailedSummary() {
        // There are 22 placeholders with 22 arguments in the same order, so a new figure needs
        // both. Rates are scaled by 100 for the literal %%. The default locale picks the decimal
        // separator.
        return String.format(
                "store hits %d / misses %d; warming hit rate %.1f%%, late %d (%.1f%%, avg %.1f ms after start), "
                        + "waste %.1f%%, avg lead %.1f ms; full %d submitted / %d processed (avg %.2f ms), "
                        + "light %d / %d (avg %.2f ms); skipped stale %d, cached %d, vanilla %d; "
                        + "avg miss cost %.2f ms; evictions %d; scan budget/time cut %d/%d; vanilla breaker %d",
                replacementCacheHits.sum(), replacementCacheMisses.sum(),
                getWarmingHitRate() * 100, getLateChunks(), getLatenessRate() * 100, lateChunks.averageMs(),
                getWasteRate() * 100, getAverageLeadTimeMs(),
                getFullSubmitted(), getFullProcessed(), getAverageFullWarmingTimeMs(),
                getLightSubmitted(), getLightProcessed(), getAverageLightWarmingTimeMs(),
                getSkippedStale(), getSkippedCached(), getSkippedByVanillaStatus(),
                getAverageMissCostMs(), getEvictionCycles(),
                fullScanBudgetExhausted.sum(), fullScanTimeLimitExhausted.sum(), getVanillaCheckCircuitTripped());
    }

    /**
     * A whole of 0 gives 0, so a rate with nothing counted reads 0 rather than NaN. For example, 3
     * of 4 gives 0.75.
     */
    private static double ratio(long part, long whole) {
        return whole == 0 ? 0.0 : (double) part / whole;
    }
}
