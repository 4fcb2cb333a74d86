package com.qualetia.cleaner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.launch.Launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the mod in the stand-in host, where it reaches the game only through its entrypoint and
 * its woven mixins, as on a Fabric server.
 */
class LauncherTest {

    @TempDir
    Path runDir;

    private Launcher.Summary launch() {
        // One player walking east 16 blocks a tick: a new column of chunks every tick.
        return Launcher.launch("--run-dir", runDir.toString(), "12345", "6", "5", "0,0,16,0");
    }

    @Test
    void generatedChunksAreCleanedAndStoredChunksAreReadBack() {
        // Both launches use the same runDir, so the second walks the world the first saved.
        Launcher.Summary first = launch();
        assertTrue(first.chunksGenerated() > 0);
        assertTrue(first.quartsChanged() > 0, "the woven ChunkGeneratorMixin cleaned nothing");

        // The same walk over the saved world finds every chunk in the region headers.
        Launcher.Summary second = launch();
        assertEquals(0, second.chunksGenerated());
        assertEquals(first.chunksGenerated(), second.chunksReadFromDisk());
    }

    @Test
    void disabledCleanerLeavesGeneratedChunksRaw() throws IOException {
        Path config = Files.createDirectories(runDir.resolve("config"));
        // Only the flag is set here, and every other key keeps its default.
        Files.writeString(config.resolve("biomecleaner.properties"), "enabled=false\n");

        Launcher.Summary summary = launch();
        assertTrue(summary.chunksGenerated() > 0);
        // Chunks still generate, but none of their quarts changes.
        assertEquals(0, summary.quartsChanged());
    }
}
