package com.qualetia.cleaner.config;

import com.qualetia.algorithm.AlgorithmConfig;

/**
 * The resolved configuration of one biome source: how to clean and how to warm.
 */
public record CleanerRuntimeConfig(AlgorithmConfig algorithm, WarmupRuntimeConfig warmup) {
}
