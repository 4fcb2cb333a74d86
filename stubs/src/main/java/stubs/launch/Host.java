package stubs.launch;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/**
 * The stand-in server's run, loaded inside the transforming loader: the host's part of a Fabric
 * server (entrypoints, lifecycle and tick events, players moving and chunks made around them),
 * with nothing of the mod called directly.
 */
public final class Host {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private Host() {
    }

    /**
     * Runs the server and returns chunks generated, chunks read from disk, and the quarts of the
     * generated chunks whose top-quart biome differs from the raw biome source.
     *
     * @param players per player its start block x, z and step x, z per tick
     */
    public static long[] run(Path worldDir, long seed, int ticks, int viewDistance, double[][] players,
            List<String> entrypoints) throws Exception {
        MinecraftServer server = new MinecraftServer(worldDir, seed, viewDistance);
        ServerLevel level = server.overworld();
        for (int i = 0; i < players.length; i++) {
            ServerPlayer player = new ServerPlayer(new UUID(0, i), players[i][0], players[i][1]);
            // Faces its direction of travel: yaw 0 looks to +Z, 90 to -X.
            player.setYRot((float) Math.toDegrees(Math.atan2(-players[i][2], players[i][3])));
            level.players().add(player);
        }
        for (String name : entrypoints) {
            ((ModInitializer) Class.forName(name, true, Host.class.getClassLoader())
                    .getDeclaredConstructor().newInstance()).onInitialize();
        }
        // Only SERVER_STARTED fires at start; a Fabric server fires SERVER_STARTING before it.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        ServerChunkCache chunks = level.getChunkSource();
        for (int tick = 0; tick < ticks; tick++) {
            long start = System.nanoTime();
            for (int i = 0; i < players.length; i++) {
                ServerPlayer player = level.players().get(i);
                Vec3 pos = player.position();
                player.setPos(pos.x + players[i][2], pos.y, pos.z + players[i][3]);
                loadAround(chunks, player.position(), viewDistance);
            }
            // Only the end-of-tick event fires; a Fabric server also fires START_SERVER_TICK.
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            long took = System.nanoTime() - start;
            server.recordTickTime(took);
            if (took < TICK_NANOS) {
                TimeUnit.NANOSECONDS.sleep(TICK_NANOS - took);
            }
        }
        // SERVER_STOPPED never fires here, unlike on a Fabric server.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        chunks.save(true);
        return new long[] {chunks.generatedChunks().size(), chunks.chunksReadFromDisk(), changedQuarts(level)};
    }

    /** Nearer rings first, as the server schedules chunks around a player. */
    private static void loadAround(ServerChunkCache chunks, Vec3 pos, int viewDistance) {
        int cx = (int) Math.floor(pos.x) >> 4;
        int cz = (int) Math.floor(pos.z) >> 4;
        for (int ring = 0; ring <= viewDistance; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                        chunks.getChunk(cx + dx, cz + dz, ChunkStatus.BIOMES, true);
                    }
                }
            }
        }
    }

    private static long changedQuarts(ServerLevel level) {
        ServerChunkCache chunks = level.getChunkSource();
        BiomeSource source = chunks.getGenerator().getBiomeSource();
        Climate.Sampler sampler = chunks.randomState().sampler();
        int qy = QuartPos.fromBlock(level.getMaxBuildHeight() - 1);
        long changed = 0;
        for (ChunkAccess chunk : chunks.generatedChunks()) {
            ChunkPos pos = chunk.getPos();
            for (int lz = 0; lz < 4; lz++) {
                for (int lx = 0; lx < 4; lx++) {
                    int qx = (pos.x << 2) + lx;
                    int qz = (pos.z << 2) + lz;
                    if (chunk.getNoiseBiome(qx, qy, qz) != source.getNoiseBiome(qx, qy, qz, sampler)) {
                        changed++;
                    }
                }
            }
        }
        return changed;
    }
}
