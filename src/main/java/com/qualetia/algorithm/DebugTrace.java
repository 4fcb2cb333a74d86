package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.QuartCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional trace of how chosen quarts are cleaned, to follow one suspicious quart through the
 * paths. Read once at start-up from system properties: {@code biomecleaner.debugTrace=true} turns
 * it on, {@code biomecleaner.debugTrace.targets=qx,qz;qx,qz} limits it to those quarts (without
 * targets, every quart is traced).
 */
public final class DebugTrace {

    private static final Logger LOGGER = LoggerFactory.getLogger("biomecleaner.trace");
    /**
     * The properties are read once, at class load; setting them later has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("biomecleaner.debugTrace");
    private static final LongOpenHashSet TARGETS = parseTargets(System.getProperty("biomecleaner.debugTrace.targets", ""));

    private DebugTrace() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    /** Whether the quart is traced: tracing is on and the quart is a target (or none are set). */
    public static boolean isTarget(int qx, int qz) {
        // ENABLED is checked first, so with tracing off no key is packed and callers skip building
        // messages.
        return ENABLED && (TARGETS.isEmpty() || TARGETS.contains(QuartCache.pack(qx, qz)));
    }

    public static void log(String message) {
        LOGGER.info(message);
    }

    private static LongOpenHashSet parseTargets(String spec) {
        LongOpenHashSet targets = new LongOpenHashSet();
        // An empty property splits into one blank entry and leaves no targets, which traces every
        // quart.
        for (String entry : spec.split(";")) {
            if (entry.isBlank()) {
                continue;
            }
            // Fields past the second are ignored, so "1,2,3" targets quart (1,2). A missing second
            // field throws inside the try.
            String[] parts = entry.split(",");
            try {
                targets.add(QuartCache.pack(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())));
            } catch (RuntimeException e) {
                // A bad entry only loses that target; the trace is a diagnostic and must not stop start-up.
                LOGGER.warn("Ignoring debug trace target '{}' (expected qx,qz)", entry);
            }
        }
        return targets;
    }
}
