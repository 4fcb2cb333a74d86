package com.qualetia.cleaner.config;

/**
 * Resolved warming settings. A thread count of 0 means automatic.
 */
public record WarmupRuntimeConfig(boolean enabled, int maxWorkerThreads, int cacheMemoryMb) {
}
