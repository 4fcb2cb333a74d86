package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** Stand-in for Minecraft's ServerLevel: the overworld, its chunks and the players in it. */
public class ServerLevel {
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public ServerLevel(Path worldDir, ChunkGenerator generator, RandomState randomState) {
        this.chunkSource = new ServerChunkCache(this, generator, randomState, worldDir.resolve("region"));
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The players in the level; the stand-in host adds to this list. */
    public List<ServerPlayer> players() {
        return players;
    }

    /**
     * Fixed here; Minecraft takes it from the dimension type.
     */
    public int getMaxBuildHeight() {
        return 320;
    }
}
