package com.qualetia.cleaner;

import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.config.RawPlatformConfig;
import com.qualetia.cleaner.warmup.PreprocessConfig;
import com.qualetia.cleaner.warmup.PreprocessManager;
import com.qualetia.cleaner.warmup.WarmupStats;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entrypoint: wires the cleaner and predictive warming to the server's start, tick and
 * stop. Chunk cleaning itself is driven by the mixins.
 */
public final class CleanerMod implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("biomecleaner");

    /** The running warming system, or {@code null} while stopped or disabled. */
    private volatile PreprocessManager manager;

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStarted);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Read once into a local, since the stop hook may null the field between the check and
            // the call.
            PreprocessManager current = manager;
            if (current != null) current.tick(server);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            PreprocessManager current = manager;
            // Cleared before shutdown, so a tick running afterwards finds no manager.
            manager = null;
            if (current != null) current.shutdown();
            // Runs even when warming never started, so every stop drops the cleaner's caches.
            CleanerProcessor.clearAllCaches();
        });
    }

    private void onServerStarted(MinecraftServer server) {
        // Both files are read once here, so every context created from now on resolves the same
        // values without touching the disk.
        RawPlatformConfig raw = PlatformConfigReader.read();
        JsonConfigLoader.JsonConfigData json = null;
        try {
            json = GeneratorContextFactory.loadJsonConfig();
        } catch (RuntimeException e) {
            // Left unset, so context creation reports the same failure and skips the chunk.
            LOGGER.warn(e.getMessage());
        }
        // Set before the overworld context below is created, so that context is built from these
        // sources.
        CleanerProcessor.getContextFactory().setConfigSources(raw, json);

        WarmupStats stats = new WarmupStats();
        // Set before the manager exists, so the manager and the cleaner report into the same
        // stats.
        CleanerProcessor.setWarmupStats(stats);

        try {
            ServerLevel overworld = server.overworld();
            ServerChunkCache chunkSource = overworld.getChunkSource();
            // This also builds the overworld context before the first chunk; its warmup settings
            // decide whether warming starts.
            GeneratorContext context = CleanerProcessor.getOrCreateContext(
                    chunkSource.getGenerator(), chunkSource.randomState(), overworld);
            PreprocessConfig config = PreprocessConfig.fromWarmupConfig(
                    context.runtimeConfig().warmup(), context.algorithmConfig().getSizeThreshold());
            // isEnabled answers from the read above; both the cleaner flag and the warmup flag
            // must be on.
            if (PlatformConfigReader.isEnabled() && config.enabled()) {
                manager = new PreprocessManager(config, stats);
            }
        } catch (RuntimeException e) {
            // Fail-soft like chunk cleaning: the server runs on without warming.
            LOGGER.warn("Predictive warming not started: {}", e.getMessage());
        }
    }
}
