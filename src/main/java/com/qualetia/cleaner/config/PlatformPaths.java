package com.qualetia.cleaner.config;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Where the mod's config files live: the loader's config folder, which server owners already
 * know from every other mod.
 */
public final class PlatformPaths {

    private PlatformPaths() {
    }

    /** The platform config file: on/off, base threshold and warming settings. */
    public static Path platformConfigPath() {
        // Both names resolve against the loader's shared config folder on every call, so they must
        // stay distinct from other mods' config file names.
        return FabricLoader.getInstance().getConfigDir().resolve("biomecleaner.properties");
    }

    /** The advanced config file: per-biome thresholds. */
    public static Path advancedConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("biomecleaner-advanced.json");
    }
}
