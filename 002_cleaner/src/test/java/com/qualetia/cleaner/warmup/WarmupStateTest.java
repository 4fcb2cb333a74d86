package com.qualetia.cleaner.warmup;

import com.qualetia.cleaner.mixin.ChunkLoadFromDiskMixin;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stubs.world.BiomeHolders;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WarmupStateTest {

    private final WarmupState state = WarmupState.getInstance();

    @AfterEach
    void clear() {
        state.clear();
    }

    @Test
    void warmingRecordIsReadOnceAndTellsWhetherItCompleted() {
        state.markWarmupStarted(1, 1);
        state.markWarmupStarted(2, 2);
        state.markWarmupCompleted(2, 2);
        assertFalse(state.checkAndRemoveWarming(1, 1).completed());
        assertTrue(state.checkAndRemoveWarming(2, 2).completed());
        assertNull(state.checkAndRemoveWarming(2, 2));
    }

    @Test
    void distantChunksAndRegionsAreForgotten() {
        state.markBiomeStageReached(10, 0);
        state.markBiomeStageReached(200, 0);
        state.markRegionScanned(0, 0);
        state.markRegionScanned(6, 0);
        state.evictDistantReachedChunks(List.of(new int[]{0, 0}), 128);
        assertTrue(state.hasBiomeStageReached(10, 0));
        assertFalse(state.hasBiomeStageReached(200, 0));
        assertTrue(state.hasRegionBeenScanned(0, 0));
        // Region 6 spans chunks 192..223: scanned again when a player comes back.
        assertFalse(state.hasRegionBeenScanned(6, 0));
    }

    @Test
    void chunksReadFromDiskAreMarkedOnlyInOverworldLikeDimensions() throws Exception {
        // The handler that ChunkLoadFromDiskMixin weaves into ChunkSerializer.read, called as the
        // woven read calls it; the stand-in host has no nether to read from.
        Method onRead = ChunkLoadFromDiskMixin.class.getDeclaredMethod("biomecleaner$onChunkLoadedFromDisk",
                ServerLevel.class, PoiManager.class, RegionStorageInfo.class, ChunkPos.class, CompoundTag.class,
                CallbackInfoReturnable.class);
        onRead.setAccessible(true);
        onRead.invoke(null, level("minecraft:plains"), null, null, new ChunkPos(1, 0), null, null);
        onRead.invoke(null, level("minecraft:nether_wastes"), null, null, new ChunkPos(2, 0), null, null);
        assertTrue(state.hasBiomeStageReached(1, 0));
        assertFalse(state.hasBiomeStageReached(2, 0));
    }

    private static ServerLevel level(String biome) {
        Holder<Biome> only = BiomeHolders.of(biome);
        BiomeSource source = new BiomeSource() {
            @Override
            protected Stream<Holder<Biome>> collectPossibleBiomes() {
                return Stream.of(only);
            }

            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                return only;
            }
        };
        return new ServerLevel(Path.of("unused"), new NoiseBasedChunkGenerator(source), new RandomState(1L));
    }
}
