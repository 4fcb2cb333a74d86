/*
 * Checks that the properties file and the advanced JSON file in the temp game folder's config
 * directory reach a GeneratorContext: defaults when both are missing, their values when present,
 * and fallbacks or skipped entries when values are bad. Each test first points fabric.gameDir at a
 * fresh temp folder. The after hook deletes the properties file and reads it again, which puts
 * PlatformConfigReader's static enabled flag back to its default. The context helper asks a
 * factory for a context built from a fresh generator, a ProtoChunk at chunk (0, 0) and a
 * RandomState with seed 1.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.AlgorithmConfig;
import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.config.PlatformPaths;
import com.qualetia.cleaner.config.WarmupRuntimeConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both config files, read from the loader's config folder, as they reach a new context.
 */
class ConfigTest {

    @TempDir
    Path gameDir;

    @BeforeEach
    void useTempGameDir() {
        // The config paths then resolve under the temp folder, as the first test's check of
        // config/biomecleaner-advanced.json under gameDir shows.
        System.setProperty("fabric.gameDir", gameDir.toString());
    }

    @AfterEach
    void restore() throws IOException {
        // Back to the defaults, so the kept enabled flag does not leak into other tests.
        Files.deleteIfExists(PlatformPaths.platformConfigPath());
        PlatformConfigReader.read();
        // The property is cleared only after the read above, so that read still looks in this
        // test's folder.
        System.clearProperty("fabric.gameDir");
    }

    private static GeneratorContext context(GeneratorContextFactory factory) {
        return factory.getOrCreate(new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource()),
                new ProtoChunk(new ChunkPos(0, 0)), new RandomState(1L));
    }

    /**
     * Overwrites both files, so one call sets the whole input of a test.
     */
    private static void write(String properties, String json) throws IOException {
        Files.writeString(PlatformPaths.platformConfigPath(), properties);
        Files.writeString(PlatformPaths.advancedConfigPath(), json);
    }

    @Test
    void missingFilesGiveDefaultsAndTheAdvancedFileIsWritten() throws IOException {
        // A factory given no config sources reads the files itself, which the third test also
        // relies on.
        GeneratorContext context = context(new GeneratorContextFactory());

        assertEquals(512, context.algorithmConfig().getSizeThreshold());
        assertTrue(context.algorithmConfig().getBiomeThresholds().isEmpty());
        // With no properties file, warmup is enabled with 0 worker threads and a cache of 128.
        assertEquals(new WarmupRuntimeConfig(true, 0, 128), context.runtimeConfig().warmup());
        assertTrue(PlatformConfigReader.isEnabled());
        Path advanced = gameDir.resolve("config/biomecleaner-advanced.json");
        // Reading back the file written on first use gives no biome entries, so the written
        // defaults hold none.
        assertTrue(JsonConfigLoader.load(advanced).biomeThresholds().isEmpty());
    }

    @Test
    void valuesOfBothFilesReachTheContext() throws IOException {
        write("enabled=false\nsize_threshold=300\nwarmup.enabled=false\n"
                + "warmup.max_worker_threads=3\nwarmup.cache_memory_mb=64\n",
                "{\"biome_thresholds\": {\"minecraft:forest\": 40}}");
        // As the mod's server-started hook hands them over.
        GeneratorContextFactory factory = new GeneratorContextFactory();
        // Sources are handed over explicitly here, unlike the other two tests.
        factory.setConfigSources(PlatformConfigReader.read(), JsonConfigLoader.load(PlatformPaths.advancedConfigPath()));

        GeneratorContext context = context(factory);

        AlgorithmConfig algorithm = context.algorithmConfig();
        assertEquals(300, algorithm.getSizeThreshold());
        assertEquals(40, algorithm.getThreshold(context.registry().getOrNull("minecraft:forest")));
        // Plains has no entry in the JSON, so it falls back to size_threshold, 300.
        assertEquals(300, algorithm.getThreshold(context.registry().getOrNull("minecraft:plains")));
        assertEquals(new WarmupRuntimeConfig(false, 3, 64), context.runtimeConfig().warmup());
        assertFalse(PlatformConfigReader.isEnabled());
    }

    @Test
    void unknownIdsAndBadNumbersAreSkippedOrFallBack() throws IOException {
        // Every value here is bad: maybe keeps enabled true, 0 gives the default 512, -2 threads
        // gives 0 and abc gives 128. Of the biomes, an unknown id, a zero, a string and 2.5 are
        // each skipped, and only plains at 700 is kept, even though that is above the 512 default.
        write("enabled=maybe\nsize_threshold=0\nwarmup.max_worker_threads=-2\nwarmup.cache_memory_mb=abc\n",
                "{\"biome_thresholds\": {\"minecraft:nope\": 10, \"minecraft:forest\": 0,"
                        + " \"minecraft:desert\": \"x\", \"minecraft:taiga\": 2.5, \"minecraft:plains\": 700}}");

        GeneratorContext context = context(new GeneratorContextFactory());

        AlgorithmConfig algorithm = context.algorithmConfig();
        assertEquals(512, algorithm.getSizeThreshold());
        // Comparing the whole map proves that plains is the only entry that survived.
        assertEquals(Map.of(context.registry().getOrNull("minecraft:plains"), 700), algorithm.getBiomeThresholds());
        assertEquals(new WarmupRuntimeConfig(true, 0, 128), context.runtimeConfig().warmup());
        assertTrue(PlatformConfigReader.isEnabled());
    }
}
