package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for Fabric's FabricLoader: the game folder is the {@code fabric.gameDir} system
 * property (as Fabric's development runs set it), else {@code run}.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "run"));
    }

    /** {@code config} under the game folder, created when missing. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
