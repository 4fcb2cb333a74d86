package com.qualetia.cleaner.config;

import com.qualetia.cleaner.CleanerMod;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Reads the platform config file ({@code biomecleaner.properties}) as written. A missing file or
 * key gives the default; a value that does not parse is logged and gives the default, so a typo
 * never stops the server.
 */
public final class PlatformConfigReader {

    public static final int DEFAULT_SIZE_THRESHOLD = 512;
    public static final int DEFAULT_CACHE_MEMORY_MB = 128;

    /** The enabled flag of the last read, or {@code null} before the first one. */
    private static volatile Boolean enabled;

    private PlatformConfigReader() {
    }

    /** Reads the file and refreshes the flag that {@link #isEnabled()} answers with. */
    public static RawPlatformConfig read() {
        Path path = PlatformPaths.platformConfigPath();
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(path)) {
            props.load(reader);
        } catch (NoSuchFileException e) {
            // No file: every key takes its default.
        } catch (IOException | IllegalArgumentException e) {
            CleanerMod.LOGGER.warn("Cannot read {}, using defaults: {}", path, e.getMessage());
            // Anything loaded before the failure is discarded, so a bad file gives all defaults
            // rather than a mix.
            props.clear();
        }
        RawPlatformConfig raw = new RawPlatformConfig(
                bool(props, "enabled", true),
                integer(props, "size_threshold", DEFAULT_SIZE_THRESHOLD),
                bool(props, "warmup.enabled", true),
                integer(props, "warmup.max_worker_threads", 0),
                integer(props, "warmup.cache_memory_mb", DEFAULT_CACHE_MEMORY_MB));
        // Set on every read, so the read at server start replaces a flag fixed earlier by a chunk.
        enabled = raw.enabled();
        return raw;
    }

    /**
     * Whether the cleaner is on. The mixins ask for every chunk, also before the server-started
     * hook reads the config, so the file is read on first use and the flag kept after that.
     */
    public static boolean isEnabled() {
        Boolean flag = enabled;
        // Before the first read, concurrent callers may each read the file; the last write of the
        // flag stands.
        return flag != null ? flag : read().enabled();
    }

    private static boolean bool(Properties props, String key, boolean fallback) {
        String value = props.getProperty(key);
        if (value == null) {
            return fallback;
        }
        // Boolean.parseBoolean reads any typo as false, which would silently turn the cleaner off.
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(trimmed);
        }
        CleanerMod.LOGGER.warn("Config key {}: '{}' is not true or false, using {}", key, value, fallback);
        return fallback;
    }

    private static int integer(Properties props, String key, int fallback) {
        String value = props.getProperty(key);
        if (value == null) {
            return fallback;
        }
        try {
            // Trimmed because Properties keeps trailing spaces in values: "64 " parses as 64.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            CleanerMod.LOGGER.warn("Config key {}: '{}' is not a whole number, using {}", key, value, fallback);
            return fallback;
        }
    }
}
