/*
 * Declares a JDK Flight Recorder event, on by default and recorded without stack traces, whose
 * public fields a caller fills with counters, rates, averages and tuning values before committing
 * it; nothing in the type computes them.
 */
package com.qualetia.cleaner.jfr;

import jdk.jfr.Category;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/** Periodic snapshot of the warming statistics and adaptive tuning state (every ~5 s). */
@Name("com.qualetia.cleaner.WarmingStatsSnapshot")
@Label("Warming Stats Snapshot")
@Category("Biome Cleanup")
@StackTrace(false)
@Enabled(true)
public class WarmingStatsSnapshot extends Event {
    public double warmingHitRate;
    public double wasteRate;
    public double latenessRate;
    /**
     * These averages are plain millisecond doubles without a Timespan annotation, so recordings
     * show them as bare numbers; the long after each one is the count it was taken over.
     */
    public double averageLeadTimeMs;
    public long leadTimeSampleCount;
    public double averageWarmingCostMs;
    public long warmingCostSampleCount;
    public double averageMissCostMs;
    public long missCostSampleCount;
    public long warmingHits;
    public long warmingMisses;
    public long lateChunks;
    public long onTimeChunks;
    public long wastedEntries;
    public long usedEntries;
    public long noiseTierHits;
    public long noiseTierMisses;
    public long noiseCachePreWarmQuarts;
    public long noiseCacheProbeQuarts;
    public long fullTierHits;
    public long fullTierMisses;
    public long noiseCacheHits;
    public long noiseCacheMisses;
    public long stabilityCacheHits;
    public long stabilityCacheMisses;
    public long fullWarmingNoiseCachePreWarmQuarts;
    public long fullWarmingNoiseCacheProbeQuarts;
    public double averageFullWarmingTimeWithNoiseWarmMs;
    public long fullWarmingCountWithNoiseWarm;
    public double averageFullWarmingTimeWithoutNoiseWarmMs;
    public long fullWarmingCountWithoutNoiseWarm;
    public long lightSubmitted;
    public long lightProcessed;
    public long fullSubmitted;
    public long fullProcessed;
    public double averageLightWarmingTimeMs;
    public double averageFullWarmingTimeMs;
    public long skippedStale;
    public long skippedCached;
    public long skippedDuplicate;
    public long skippedInPipeline;
    public long skippedByVanillaStatus;
    public long evictionCycles;
    public double averageEvictionTimeMs;
    /**
     * Recorded as a double in degrees; AdaptiveTuningController keeps its cone half-angle between
     * 30 and 90 and its prediction horizon between 20 and 100 ticks.
     */
    public double currentConeAngle;
    public int currentPredictionHorizon;
    public boolean isThrottled;
    public long vanillaCheckCircuitTripped;
}
