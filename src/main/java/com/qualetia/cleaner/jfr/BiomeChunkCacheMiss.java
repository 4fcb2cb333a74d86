/*
 * Defines a Java Flight Recorder event, enabled by default and recorded without stack traces, that
 * carries a chunk's coordinates, a warming state label and a snapshot of the prepared-chunk
 * store's size, high-water mark, capacity and overflow eviction figures.
 */
package com.qualetia.cleaner.jfr;

import jdk.jfr.Category;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

@Name("com.qualetia.cleaner.BiomeChunkCacheMiss")
@Label("Biome Chunk Cache Miss")
@Category("Biome Cleanup")
@StackTrace(false)
@Enabled(true)
public class BiomeChunkCacheMiss extends Event {
    public int chunkX;
    public int chunkZ;
    public String warmingState;
    public int noisePreWarmedQuarts;
    public int preparedStoreSize;
    public int preparedStoreHighWaterMark;
    public int preparedStoreCapacity;
    public long preparedStoreOverflowEvictions;
    /**
     * Both timespans are tagged as nanoseconds, so JFR tools show these longs as durations rather
     * than plain counts.
     */
    @Timespan(Timespan.NANOSECONDS)
    public long preparedStoreEvictionAgeNs;
    @Timespan(Timespan.NANOSECONDS)
    public long preparedStoreTimeSinceEvictionNs;
}
