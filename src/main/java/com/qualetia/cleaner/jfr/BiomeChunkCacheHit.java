/*
 * Declares a JDK Flight Recorder event, on by default and recorded without stack traces, that
 * carries one chunk's coordinates and figures; both Timespan fields hold nanoseconds.
 */
package com.qualetia.cleaner.jfr;

import jdk.jfr.Category;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

/**
 * Recordings identify the event type by this name.
 */
@Name("com.qualetia.cleaner.BiomeChunkCacheHit")
@Label("Biome Chunk Cache Hit")
@Category("Biome Cleanup")
@StackTrace(false)
@Enabled(true)
public class BiomeChunkCacheHit extends Event {
    public int chunkX;
    public int chunkZ;
    public boolean hadReplacements;
    @Timespan(Timespan.NANOSECONDS)
    public long leadTimeNs;
    public int chunkDistance;
    public int samplerMismatchPatches;
    public int samplerMismatchReplacementPatches;
    @Timespan(Timespan.NANOSECONDS)
    public long samplerMismatchPatchDurationNs;
}
