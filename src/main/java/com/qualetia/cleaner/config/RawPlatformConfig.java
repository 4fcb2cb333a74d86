package com.qualetia.cleaner.config;

/**
 * The platform config file's values as written, before validation.
 */
public record RawPlatformConfig(
        boolean enabled,
        int sizeThreshold,
        boolean warmupEnabled,
        int warmupMaxWorkerThreads,
        int warmupCacheMemoryMb
) {
}
