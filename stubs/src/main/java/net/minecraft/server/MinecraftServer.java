package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Stand-in for Minecraft's MinecraftServer: one overworld with the stand-in overworld generator,
 * a view distance, and the average tick time over the last 100 ticks that the host reports.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final long[] tickTimesNanos = new long[100];
    private int tickCount;

    public MinecraftServer(Path worldDir, long seed, int viewDistance) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(worldDir,
                new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource()), new RandomState(seed));
        this.playerList = new PlayerList(viewDistance);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public synchronized long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, tickTimesNanos.length);
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += tickTimesNanos[i];
        }
        return n == 0 ? 0 : sum / n;
    }

    /** Stand-in: the host reports the time one tick took. */
    public synchronized void recordTickTime(long nanos) {
        tickTimesNanos[tickCount++ % tickTimesNanos.length] = nanos;
    }
}
