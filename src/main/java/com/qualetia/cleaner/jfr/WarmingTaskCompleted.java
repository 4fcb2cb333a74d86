/*
 * Defines a Java Flight Recorder event, enabled by default and recorded without stack traces, that
 * describes one finished warming task: its chunk, tier, pre-warmed quart count and queue depth at
 * start, whether it was skipped and why, plus adaptive prefetch trigger details.
 */
package com.qualetia.cleaner.jfr;

import jdk.jfr.Category;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Name("com.qualetia.cleaner.WarmingTaskCompleted")
@Label("Warming Task Completed")
@Category("Biome Cleanup")
@StackTrace(false)
@Enabled(true)
public class WarmingTaskCompleted extends Event {
    public int chunkX;
    public int chunkZ;
    public String tier;
    public int noisePreWarmedQuarts;
    public int queueDepthAtStart;
    public boolean skipped;
    public String skipReason;
    public int chunkDistance;
    public long allocatedBytes;
    /**
     * The adaptive prefetch fields give the trigger quart coordinates, miss counts before and
     * after, and the number of quarts prefetched.
     */
    public boolean adaptivePrefetchTriggered;
    public int adaptivePrefetchTriggerQx;
    public int adaptivePrefetchTriggerQz;
    public int adaptivePrefetchTriggerMisses;
    public int adaptivePrefetchQuarts;
    public int adaptivePrefetchMissesAfter;
}
