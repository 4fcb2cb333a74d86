package com.qualetia.cleaner;

import com.qualetia.algorithm.cache.AlgorithmCacheSet;
import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.cleaner.config.CleanerRuntimeConfig;
import com.qualetia.cleaner.config.ConfigResolver;
import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.config.PlatformPaths;
import com.qualetia.cleaner.config.RawPlatformConfig;
import com.qualetia.cleaner.warmup.BoundedPreparedChunkStore;
import com.qualetia.cleaner.warmup.CacheSizeCalculator;
import com.qualetia.cleaner.warmup.PreparedChunkStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Factory and cache for persistent {@link GeneratorContext} instances.
 *
 * <p>Creates one {@link GeneratorContext} per {@link BiomeSource} instance on first
 * access and reuses it for all subsequent chunks that share the same BiomeSource.
 * Contexts are keyed by BiomeSource identity via {@link IdentityHashMap}.
 *
 * <p>Also derives the algorithm runtime configuration from the generator's biome source
 * on first access per BiomeSource instance.
 *
 * <p>Thread-safe: synchronized on the cache map.
 *
 * @see Caches
 * @see BiomeRegistry
 * @see GeneratorContext
 */
public final class GeneratorContextFactory {

    /** Cache per BiomeSource instance. */
    private final IdentityHashMap<BiomeSource, GeneratorContext> contexts = new IdentityHashMap<>();

    /**
     * Pre-resolved config sources.
     * When present, context creation uses these instead of reading from disk.
     */
    private volatile RawPlatformConfig rawConfig;
    private volatile JsonConfigLoader.JsonConfigData jsonConfig;

    /**
     * Sets pre-resolved config sources for context creation.
     */
    public void setConfigSources(RawPlatformConfig raw, JsonConfigLoader.JsonConfigData json) {
        this.rawConfig = raw;
        this.jsonConfig = json;
    }

    /**
     * Gets or creates a persistent cleaning context for the given generator.
     * Uses sampleQuartY from the chunk's max build height for correct dimension support.
     *
     * @param generator  the chunk generator (for getBiomeSource)
     * @param chunk      any chunk from the dimension (for maxBuildHeight)
     * @param randomState the random state (for Climate.Sampler)
     * @return the persistent cleaning context
     */
    public GeneratorContext getOrCreate(ChunkGenerator generator, ChunkAccess chunk, RandomState randomState) {
        BiomeSource biomeSource = generator.getBiomeSource();

        // The lookup and insert are under one lock so two threads cannot build separate contexts
        // for the same biome source.
        synchronized (contexts) {
            GeneratorContext existing = contexts.get(biomeSource);
            if (existing != null) {
                return existing;
            }

            // Samples at the top block quart: a max build height of 320 gives block 319, quart 79.
            int sampleQuartY = QuartPos.fromBlock(chunk.getMaxBuildHeight() - 1);
            // Creation, including config reads and disk I/O, runs while holding the lock, blocking
            // all other lookups.
            GeneratorContext context = createContext(biomeSource, sampleQuartY, randomState);
            contexts.put(biomeSource, context);
            return context;
        }
    }

    /**
     * Gets or creates a persistent cleaning context for the given generator.
     * Uses sampleQuartY from the level's max build height for correct dimension support.
     *
     * @param generator   the chunk generator (for getBiomeSource)
     * @param level       the server level (for maxBuildHeight)
     * @param randomState the random state (for Climate.Sampler)
     * @return the persistent cleaning context
     */
    public GeneratorContext getOrCreate(ChunkGenerator generator, ServerLevel level, RandomState randomState) {
        BiomeSource biomeSource = generator.getBiomeSource();

        synchronized (contexts) {
            GeneratorContext existing = contexts.get(biomeSource);
            if (existing != null) {
                return existing;
            }

            // Same derivation as the chunk overload; whichever overload creates the context first
            // fixes its sampleQuartY.
            int sampleQuartY = QuartPos.fromBlock(level.getMaxBuildHeight() - 1);
            GeneratorContext context = createContext(biomeSource, sampleQuartY, randomState);
            contexts.put(biomeSource, context);
            return context;
        }
    }

    /**
     * Clears all cached contexts.
     */
    public void clear() {
        synchronized (contexts) {
            contexts.clear();
        }
    }

    /**
     * Gets the cached context for a biome source, if it exists.
     *
     * @param biomeSource the biome source
     * @return the context, or null if not found
     */
    public GeneratorContext get(BiomeSource biomeSource) {
        synchronized (contexts) {
            return contexts.get(biomeSource);
        }
    }

    /**
     * Creates a new context with config-driven algorithm runtime and cache sizes.
     */
    private GeneratorContext createContext(BiomeSource biomeSource, int sampleQuartY, RandomState randomState) {
        // Cache biome holders by biome id from the generator's biome source
        Map<String, Holder<Biome>> biomeHolderMap = biomeSource.possibleBiomes().stream()
            .filter(holder -> holder.unwrapKey().isPresent())
            .collect(Collectors.toMap(
                holder -> holder.unwrapKey().get().location().toString(),
                holder -> holder,
                (a, b) -> a
            ));

        List<String> biomeIds = new ArrayList<>(biomeHolderMap.keySet());
        BiomeRegistry registry = new BiomeRegistry(biomeIds);

        // Pre-map holder identity → BiomeType for the noise function lookup
        IdentityHashMap<Holder<Biome>, BiomeType> holderToBiomeType = new IdentityHashMap<>();
        for (Map.Entry<String, Holder<Biome>> entry : biomeHolderMap.entrySet()) {
            BiomeType bt = registry.getOrNull(entry.getKey());
            // Ids the registry does not resolve get no identity entry and go through the fallback
            // path instead.
            if (bt != null) {
                holderToBiomeType.put(entry.getValue(), bt);
            }
        }

        // Use pre-resolved config sources if available, otherwise read from disk
        RawPlatformConfig raw = this.rawConfig;
        JsonConfigLoader.JsonConfigData json = this.jsonConfig;
        if (raw == null) {
            raw = PlatformConfigReader.read();
        }
        if (json == null) {
            json = loadJsonConfig();
        }
        CleanerRuntimeConfig runtimeConfig = ConfigResolver.resolve(registry, raw, json);

        // Noise function via identity-based map lookup, falling back to lookup by biome id
        Climate.Sampler sampler = randomState.sampler();
        BiFunction<Integer, Integer, BiomeType> noiseFunction = (qx, qz) -> {
            // Y is fixed at sampleQuartY, so the noise function is two dimensional.
            Holder<Biome> biomeHolder = biomeSource.getNoiseBiome(qx, sampleQuartY, qz, sampler);
            BiomeType result = holderToBiomeType.get(biomeHolder);
            if (result != null) return result;
            // Fallback for biomes not in possibleBiomes()
            String biomeId = biomeHolder.unwrapKey()
                .map(rk -> rk.location().toString())
                .orElse("minecraft:plains");
            return registry.getOrNull(biomeId);
        };

        // Cache sizes are fixed at creation; later config changes apply only after clear()
        // recreates contexts.
        CacheSizeCalculator.CacheSizes cacheSizes = CacheSizeCalculator.calculate(runtimeConfig.warmup().cacheMemoryMb());
        Caches caches =
            new Caches(
                noiseFunction,
                cacheSizes.noiseMaxSize(),
                cacheSizes.widthMaxSize(),
                cacheSizes.stabilityMaxSize());

        AlgorithmCacheSet cacheSet = new AlgorithmCacheSet(caches);
        PreparedChunkStore preparedChunks = new BoundedPreparedChunkStore();

        CleanerMod.LOGGER.info("Initialized biome cleaner context (biome source: {}, {} biomes, sampleQuartY: {}, noise: {}, width: {}, stability: {})",
            System.identityHashCode(biomeSource),
            registry.getAllBiomes().size(),
            sampleQuartY,
            cacheSizes.noiseMaxSize(),
            cacheSizes.widthMaxSize(),
            cacheSizes.stabilityMaxSize());

        return new GeneratorContext(
            cacheSet,
            registry,
            runtimeConfig,
            biomeHolderMap,
            holderToBiomeType,
            sampleQuartY,
            preparedChunks,
            noiseFunction);
    }

    static JsonConfigLoader.JsonConfigData loadJsonConfig() {
        Path configPath = PlatformPaths.advancedConfigPath();
        try {
            JsonConfigLoader.ensureConfigExists(configPath);
            return JsonConfigLoader.load(configPath);
        } catch (IOException e) {
            // Wrapped unchecked, so an I/O failure escapes getOrCreate and reaches process's
            // catch-all, which logs and skips the chunk.
            throw new RuntimeException("Failed to load advanced cleaner config at " + configPath + ": " + e.getMessage(), e);
        }
    }
}
