package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Stand-in for Minecraft's ServerChunkCache: the chunks of a level. A chunk is made to exist by
 * reading it when its region file's location table lists it, else by running the generator's
 * biome step. Region files hold only that table (4096 bytes, one big-endian int per chunk,
 * index x + z * 32), written by {@link #save}.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Path regionDir;
    private final Map<Long, ChunkAccess> chunks = new ConcurrentHashMap<>();
    private final Map<Long, ByteBuffer> headers = new HashMap<>();
    private final List<ChunkAccess> generated = new ArrayList<>();
    private int readFromDisk;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState, Path regionDir) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.regionDir = regionDir;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    /** With {@code load} false, the chunk only if it already exists, else null; otherwise makes it exist. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        // The status argument is ignored: a chunk not held gets only the biome step, whereas
        // Minecraft generates it up to the requested status.
        ChunkAccess chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk != null || !load) {
            return chunk;
        }
        synchronized (this) {
            ChunkPos pos = new ChunkPos(x, z);
            if (header(x >> 5, z >> 5).getInt(slot(x, z)) != 0) {
                // Any nonzero table entry counts as stored, and an empty tag is read, unlike
                // Minecraft, which loads the chunk's saved data.
                chunk = ChunkSerializer.read(level, new PoiManager(), new RegionStorageInfo(), pos, new CompoundTag());
                readFromDisk++;
            } else {
                chunk = generator.createBiomes(randomState, Blender.empty(), new StructureManager(),
                        new ProtoChunk(pos)).join();
                generated.add(chunk);
            }
            chunks.put(ChunkPos.asLong(x, z), chunk);
            return chunk;
        }
    }

    /** Stand-in: the chunks generated (not read) since start, in order. */
    public synchronized List<ChunkAccess> generatedChunks() {
        return List.copyOf(generated);
    }

    /** Stand-in: how many chunks were read from disk since start. */
    public synchronized int chunksReadFromDisk() {
        return readFromDisk;
    }

    /** Writes the location table of every region holding chunks, keeping the entries already stored. */
    public synchronized void save(boolean flush) {
        for (ChunkAccess chunk : chunks.values()) {
            ChunkPos pos = chunk.getPos();
            ByteBuffer header = header(pos.x >> 5, pos.z >> 5);
            int slot = slot(pos.x, pos.z);
            if (header.getInt(slot) == 0) {
                // Sector offset past the two header sectors, one sector long: Minecraft's layout.
                header.putInt(slot, (2 + slot / 4) << 8 | 1);
            }
        }
        try {
            Files.createDirectories(regionDir);
            for (Map.Entry<Long, ByteBuffer> entry : headers.entrySet()) {
                long key = entry.getKey();
                Files.write(regionDir.resolve("r." + (int) key + "." + (int) (key >> 32) + ".mca"),
                        entry.getValue().array());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ByteBuffer header(int regionX, int regionZ) {
        return headers.computeIfAbsent(ChunkPos.asLong(regionX, regionZ), key -> {
            Path file = regionDir.resolve("r." + regionX + "." + regionZ + ".mca");
            byte[] table = new byte[4096];
            try {
                if (Files.exists(file)) {
                    byte[] stored = Files.readAllBytes(file);
                    System.arraycopy(stored, 0, table, 0, Math.min(stored.length, table.length));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return ByteBuffer.wrap(table);
        });
    }

    private static int slot(int x, int z) {
        return ((x & 31) + (z & 31) * 32) * 4;
    }
}
