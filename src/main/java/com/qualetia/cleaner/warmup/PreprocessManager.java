package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.cache.AlgorithmCacheSet;
import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.cache.StabilityCache;
import com.qualetia.cleaner.CleanerMod;
import com.qualetia.cleaner.CleanerProcessor;
import com.qualetia.cleaner.GeneratorContext;
import com.qualetia.cleaner.jfr.WarmingStatsSnapshot;
import com.qualetia.cleaner.jfr.WarmingTaskCompleted;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Central coordinator for terrain chunk pre-processing.
 * Manages chunk prediction, warmup task generation, parallel execution,
 * automatic cache eviction, and statistics reporting.
 *
 * <ul>
 *   <li>Prediction: every {@code predictionInterval} ticks</li>
 *   <li>Cache eviction check: every 100 ticks (~5 seconds)</li>
 * </ul>
 */
public class PreprocessManager {

    private final PreprocessConfig config;
    private final WarmupStats stats;
    private final MsptScalingThreadPool workerPool;
    private final WarmingQueue warmingQueue;
    private final ChunkPredictor predictor;

    // Current generator context (obtained lazily from CleanerProcessor)
    private volatile GeneratorContext generatorContext;

    // Per-player prediction snapshots: UUID → snapshot
    private final Map<UUID, ChunkPredictor.PredictionSnapshot> latestSnapshots = new ConcurrentHashMap<>();

    // Tick counter for prediction interval
    private int tickCounter = 0;

    // Adaptive tuning controller
    private final AdaptiveTuningController tuningController;

    // Auto-eviction counters
    private int evictionCheckCounter = 0;
    // Counter for reached-chunk distance eviction (less frequent than 100-tick)
    private int reachedEvictionCounter = 0;
    private static final int EVICTION_CHECK_INTERVAL = 100; // ~5 seconds
    // Reached-chunk eviction every 1000 ticks (~50 seconds)
    private static final int REACHED_EVICTION_INTERVAL = 1000;
    private static final int REACHED_EVICTION_DISTANCE = 128;

    // Dynamic view distance from server (default 10)
    private volatile int serverViewDistance = 10;

    // Vanilla status check circuit breaker:
    // if a single checkAndMarkVanillaStatus() call takes longer than 2ms, suppress it for 30 seconds
    private long vanillaCheckSuppressedUntilNs = 0;
    private static final long VANILLA_CHECK_EXPENSIVE_THRESHOLD_NS = 2_000_000; // 2ms
    private static final long VANILLA_CHECK_SUPPRESSION_NS = 30_000_000_000L;   // 30 seconds

    // Thread allocation MXBean for per-task memory tracking
    private static final com.sun.management.ThreadMXBean THREAD_MX_BEAN =
        (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean();

    /**
     * Creates a new PreprocessManager with the given configuration.
     *
     * @param config     pre-processing configuration
     * @param warmupStats statistics tracker
     */
    public PreprocessManager(PreprocessConfig config, WarmupStats warmupStats) {
        this.config = config;
        this.stats = warmupStats;
        this.warmingQueue = new WarmingQueue();
        this.predictor = new ChunkPredictor();
        this.tuningController = new AdaptiveTuningController(this.stats, this.warmingQueue);

        // Create and start MSPT-aware scaling thread pool
        this.workerPool = new MsptScalingThreadPool(
            warmingQueue,
            this::executeOneTask,
            config.workerSleepMs(),
            config.threadCount()
        );
        this.workerPool.start();

        // Start coordinator thread (decoupled from scanning + submission)
        this.coordinator = new WarmingCoordinator();
        this.coordinator.start();
    }

    // ── Per-Tick Processing ───────────────────────────────────────────────────

    /**
     * Called once per server tick.
     * Runs prediction and task generation every {@code predictionInterval} ticks.
     *
     * <p>MSPT-aware worker scaling every tick; cache eviction checks every 100 ticks (~5 seconds).</p>
     *
     * @param server the Minecraft server instance
     */
    public void tick(MinecraftServer server) {
        // While the manager is disabled or shutting down, none of the counters advance, so the
        // eviction timers resume where they stopped.
        if (workerPool.isShuttingDown() || !config.enabled()) return;

        // MSPT-aware scaling every tick
        workerPool.evaluateMspt(server);

        tickCounter++;
        evictionCheckCounter++;
        reachedEvictionCounter++;

        // Adaptive tuning tick
        tuningController.tick();

        // Automatic cache eviction based on size thresholds
        if (evictionCheckCounter >= EVICTION_CHECK_INTERVAL) {
            evictionCheckCounter = 0;
            checkCacheEvictionThresholds();
            // Emit warming stats snapshot to JFR
            emitWarmingStatsSnapshot();
        }

        // Periodic reached-chunk eviction every 1000 ticks (~50 seconds)
        if (reachedEvictionCounter >= REACHED_EVICTION_INTERVAL) {
            reachedEvictionCounter = 0;

            // Gather all active player positions and evict distant reached chunks
            java.util.List<int[]> positions = com.qualetia.cleaner.CleanerProcessor.getAllPlayerChunkPositions();
            if (!positions.isEmpty()) {
                // When no players are online, the reached-chunk state is left as it is.
                WarmupState.getInstance().evictDistantReachedChunks(positions, REACHED_EVICTION_DISTANCE);
            }
        }

        // Only run prediction+generation at the configured interval
        if (tickCounter < config.predictionInterval()) return;
        tickCounter = 0;

        // If throttled, skip some processing to reduce server load
        if (tuningController.isThrottled()) {
            // Skip roughly every other prediction cycle when throttled
            if ((System.nanoTime() & 1) == 0) return;
        }

        // Only the Overworld is processed
        processOverworld(server);
    }

    /**
     * Checks whether caches exceed their size thresholds.
     *
     * <p>Called every 100 ticks (~5 seconds).
     * Delegates to {@link AlgorithmCacheSet#checkThresholds()}.</p>
     */
    private void checkCacheEvictionThresholds() {
        GeneratorContext ctx = generatorContext;
        if (ctx == null) return;

        ctx.caches().checkThresholds();
    }

    /**
     * Executes prediction for the Overworld and generates warming tasks.
     *
     * <p>Scans the full tier on the main thread (fast cache queries), then publishes
     * a noise scan request to the WarmingCoordinator for region header scanning
     * and noise-tier task submission.</p>
     */
    private void processOverworld(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        ServerChunkCache chunkCache = overworld.getChunkSource();
        ChunkGenerator generator = chunkCache.getGenerator();
        RandomState randomState = chunkCache.randomState();

        // Store server reference for coordinator
        this.serverRef = server;

        // Update server view distance dynamically
        this.serverViewDistance = server.getPlayerList().getViewDistance();

        try {
            // Each cycle replaces the context, and workers read it through the volatile field. If
            // getOrCreateContext throws, the previous context is kept and workers keep using it.
            generatorContext = CleanerProcessor.getOrCreateContext(
                generator, randomState, overworld);
        } catch (Exception e) {
            CleanerMod.LOGGER.debug("Could not get context for Overworld: {}",
                e.getMessage());
            return;
        }

        // Calculate warming radius tiers based on view distance and config threshold
        int fullRadius = WarmingTiers.fullWarmingRadius(serverViewDistance);
        // Apply range-limiting effective threshold for radius calculation
        int effectiveThresh = RangeWarmupPolicy.effectiveThreshold(config.sizeThreshold(), generatorContext.algorithmConfig());
        int dynamicR = WarmingTiers.calculateR(effectiveThresh, config.shapeCoverageFactor());
        int noiseRadius = WarmingTiers.noiseWarmingRadius(serverViewDistance, dynamicR);

        // Convert prediction interval from ticks to milliseconds
        long updateIntervalMs = config.predictionInterval() * 50L;

        List<int[]> playerChunkPositions = new ArrayList<>();

        for (ServerPlayer player : overworld.players()) {
            ChunkPredictor.PredictionSnapshot snapshot =
                predictor.update(player, updateIntervalMs);
            if (snapshot == null) continue;

            latestSnapshots.put(player.getUUID(), snapshot);
            playerChunkPositions.add(new int[]{
                snapshot.playerChunkX(), snapshot.playerChunkZ()
            });

            // Generate chunk tasks (fast scan only, no region header I/O)
            // Region header scanning and noise-tier submission deferred to WarmingCoordinator
            NoiseScanRequest scanRequest = generateAndSubmitTasks(snapshot, fullRadius, noiseRadius, chunkCache);
            if (scanRequest != null) {
                coordinator.publish(scanRequest);
            }
        }

        // Set all player positions for worker eviction checks
        com.qualetia.cleaner.CleanerProcessor.setAllPlayerChunkPositions(
            java.util.List.copyOf(playerChunkPositions));

        // Update tuning controller with player count and propagate to prepared-chunk store
        tuningController.setPlayerCount(playerChunkPositions.size());
        if (generatorContext != null && generatorContext.preparedChunks() instanceof BoundedPreparedChunkStore bounded) {
            bounded.setPlayerCount(playerChunkPositions.size());
        }

        // Wake coordinator if there's pending work
        coordinator.signal();

        // Clean up snapshots for players who left
        Set<UUID> onlineUuids = new HashSet<>();
        for (ServerPlayer p : overworld.players()) {
            onlineUuids.add(p.getUUID());
        }
        // Snapshots of players who left are dropped here. Otherwise their old positions would keep
        // caches alive in getPlayerPositionsForEviction.
        latestSnapshots.keySet().removeIf(uuid -> !onlineUuids.contains(uuid));

        // Remove stale tasks and apply backpressure if needed
        warmingQueue.removeStale(System.currentTimeMillis(), config.staleTaskTimeout());

        // Backpressure: if queue is significantly over limit, drop low-priority tasks
        int backpressureThreshold = config.maxQueueSize() * 2;
        if (warmingQueue.size() > backpressureThreshold) {
            int dropped = warmingQueue.applyBackpressure(config.maxQueueSize());
            if (dropped > 0) {
                CleanerMod.LOGGER.debug("Backpressure: shed {} low-priority warming tasks", dropped);
            }
        }
    }

    // ── NoiseScanRequest — captures data from fast scan for coordinator ──

    /** Reached/scanned counts from the full-tier scan, used by the noise-tier circuit breaker. */
    record InnerRingStats(int reached, int scanned) {}

    /**
     * Captured scan data passed from main thread to WarmingCoordinator.
     * Enables decoupling of prediction (fast) from submission (I/O).
     */
    record NoiseScanRequest(
        int pcx, int pcz,              // forecast position
        int playerChunkX, int playerChunkZ,  // current position
        int fullRadius, int noiseRadius,
        double[] dir,                   // effective direction
        InnerRingStats innerStats,
        double cosTrailingThreshold,    // trailing cone threshold
        long now,
        int horizonChunks               // extra evict distance from forecast
    ) {}

    /**
     * Generates warming tasks for a player's predicted chunk position.
     * Fast scan only — queries biome stage status and submits full-tier tasks.
     * Region header scanning and noise-tier submission are deferred to WarmingCoordinator.
     *
     * @return NoiseScanRequest if noise-tier scan should be deferred to coordinator, null otherwise
     */
    private NoiseScanRequest generateAndSubmitTasks(
            ChunkPredictor.PredictionSnapshot snapshot,
            int fullRadius,
            int noiseRadius,
            ServerChunkCache chunkCache) {

        long now = System.currentTimeMillis();

        // When the full tier covers the noise radius, skip the noise tier entirely
        // (no Light tasks would be generated anyway since fullRadius >= noiseRadius)
        if (noiseRadius <= fullRadius) {
            WarmupState statusCache = WarmupState.getInstance();
            double[] dir = snapshot.effectiveDirection();

            // Full tier only
            int horizonTicks = tuningController.getPredictionHorizon();
            // This is the horizon expressed in prediction cycles. Math.max guards against a zero
            // or negative interval. For example, 40 horizon ticks with an interval of 10 gives h =
            // 4.0.
            double h = (double) horizonTicks / Math.max(1, config.predictionInterval());
            int[] forecast = snapshot.forecastChunk(h);
            int pcx = forecast[0], pcz = forecast[1];

            scanFullTier(pcx, pcz, fullRadius, dir, statusCache, chunkCache, now);
            return null;
        }

        // ── Full-biome submission (inner rings) ──

        // Use current position (not forecast) for region pre-scan — coordinator handles it
        int currentCx = snapshot.playerChunkX();
        int currentCz = snapshot.playerChunkZ();

        int horizonTicks = tuningController.getPredictionHorizon();
        double h = (double) horizonTicks / Math.max(1, config.predictionInterval());
        int[] forecast = snapshot.forecastChunk(h);
        int pcx = forecast[0];
        int pcz = forecast[1];

        double[] dir = snapshot.effectiveDirection();
        WarmupState statusCache = WarmupState.getInstance();
        double coneAngle = tuningController.getConeAngle();
        // This is the negated cosine of the cone angle. For example, a 60 degree cone gives -0.5.
        // It is passed to includeInNoiseTier as the trailing-direction cutoff.
        double cosTrailingThreshold = -Math.cos(Math.toRadians(coneAngle));

        InnerRingStats innerStats = scanFullTier(pcx, pcz, fullRadius, dir, statusCache, chunkCache, now);

        // Calculate horizonChunks for horizon-aware eviction
        int horizonChunks = Math.max(
            Math.abs(pcx - currentCx),
            Math.abs(pcz - currentCz)
        );

        // Return scan request for coordinator to handle region pre-scan + noise-tier submission
        return new NoiseScanRequest(
            pcx, pcz,
            currentCx, currentCz,
            fullRadius, noiseRadius,
            dir, innerStats, cosTrailingThreshold, now,
            horizonChunks
        );
    }

    /**
     * Scans the full warming tier radius and submits tasks for uncached chunks.
     * <p>Besides the biome-stage status (WarmupState) and the vanilla status, the
     * prepared chunks cache is checked so already-prepared chunks are not re-warmed.</p>
     */
    private InnerRingStats scanFullTier(
            int pcx,
            int pcz,
            int fullRadius,
            double[] dir,
            WarmupState statusCache,
            ServerChunkCache chunkCache,
            long now) {

        int fullScanBudget = config.fullScanBudget();
        // Time-limited full-scan to prevent main thread stalls
        int fullScanTimeLimitMs = config.fullScanTimeLimitMs();
        long deadlineNs = fullScanTimeLimitMs > 0 ? System.nanoTime() + (long) fullScanTimeLimitMs * 1_000_000L : Long.MAX_VALUE;
        int scanned = 0;
        // Reached/scanned counts for the noise-tier circuit breaker
        int innerReached = 0;
        int innerScanned = 0;
        ChunkTask.WarmingLevel innerLevel = ChunkTask.WarmingLevel.FULL;

        outer:
        for (int ring = 0; ring <= fullRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // This keeps only the perimeter of the square at Chebyshev distance ring, so
                    // ring 0 is the forecast chunk and ring r visits 8*r chunks. For example, ring
                    // 1 visits 8 chunks and ring 2 visits 16. Rings run outward, so when the budget
                    // or time limit cuts the scan short, the nearest chunks have already been scanned.
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;

                    // Full-scan budget limit (main thread protection)
                    if (fullScanBudget > 0 && ++scanned > fullScanBudget) {
                        stats.recordFullScanBudgetExhausted();
                        break outer;
                    }

                    int cx = pcx + dx;
                    int cz = pcz + dz;

                    // Vanilla status check with circuit breaker
                    boolean reached = statusCache.hasBiomeStageReached(cx, cz);
                    if (!reached) {
                        long checkStartNs = System.nanoTime();
                        // vanillaCheckSuppressedUntilNs is a plain field and is only read and
                        // written on the main thread, through tick. Because it starts at 0 while
                        // nanoTime may be negative, the first comparison can also suppress the
                        // check until nanoTime passes 0.
                        if (checkStartNs >= vanillaCheckSuppressedUntilNs) {
                            reached = statusCache.checkAndMarkVanillaStatus(cx, cz, chunkCache);
                            long callElapsedNs = System.nanoTime() - checkStartNs;
                            // Trip circuit breaker if single call is expensive
                            if (callElapsedNs > VANILLA_CHECK_EXPENSIVE_THRESHOLD_NS) {
                                // The suppression window starts from when the slow call ended, not
                                // from when it began. A call that takes 5ms therefore suppresses
                                // vanilla checks for 30s after it returns. Until the window
                                // expires, unreached chunks are treated as needing warmup.
                                vanillaCheckSuppressedUntilNs = checkStartNs + callElapsedNs + VANILLA_CHECK_SUPPRESSION_NS;
                                stats.recordVanillaCheckCircuitTripped();
                            }
                            if (reached) {
                                stats.recordSkippedByVanillaStatus();
                            }
                            // Time-limit check — stop expanding before main thread stall accumulates
                            if (System.nanoTime() > deadlineNs) {
                                stats.recordFullScanTimeLimitExhausted();
                                // The increments here match the normal path below, so the
                                // circuit-breaker ratio still includes the chunk that ended the
                                // scan.
                                innerScanned++; // count this chunk as scanned
                                if (reached) innerReached++;
                                break outer;
                            }
                        }
                    }

                    innerScanned++;
                    if (reached) { innerReached++; continue; }

                    // Skip chunks for which warmup already produced a prepared chunk
                    if (generatorContext != null
                            && generatorContext.preparedChunks().contains(cx, cz)) {
                        continue;
                    }

                    // Compute priority with directional bias
                    int dirScore = DirectionalBias.computeDirectionalScore(
                        dir[0], dir[1], cx, cz, pcx, pcz);
                    int hilbert = DirectionalBias.hilbertIndex(cx, cz, pcx, pcz);
                    int priority = DirectionalBias.computeCompositePriority(
                        innerLevel, dirScore, ring, hilbert);

                    ChunkTask task = new ChunkTask(cx, cz, priority, now, innerLevel, ring);
                    if (warmingQueue.submit(task)) {
                        if (innerLevel == ChunkTask.WarmingLevel.FULL)
                            stats.recordPlayerFullSubmitted();
                        else
                            stats.recordPlayerLightSubmitted();
                    }
                }
            }
        }

        return new InnerRingStats(innerReached, innerScanned);
    }

    /**
     * Scans the noise-tier band (fullRadius+1 to noiseRadius) and submits LIGHT tasks.
     * Runs on the coordinator thread — no main-thread blocking.
     */
    private void scanNoiseTier(
            int pcx,
            int pcz,
            int fullRadius,
            int noiseRadius,
            double[] dir,
            WarmupState statusCache,
            InnerRingStats innerStats,
            double cosTrailingThreshold,
            long now) {

        // Circuit breaker: if more than 70% of the full tier is already reached, skip outer rings
        if (innerStats.scanned() > 0 && innerStats.reached() > innerStats.scanned() * 7 / 10) {
            return;
        }

        int noiseScanBudget = config.noiseScanBudget();
        int scanned = 0;

        for (int ring = fullRadius + 1; ring <= noiseRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;

                    if (noiseScanBudget > 0 && ++scanned > noiseScanBudget) {
                        return; // Noise-tier budget exhausted
                    }

                    int cx = pcx + dx;
                    int cz = pcz + dz;

                    // Skip chunks whose biome stage is already reached
                    if (statusCache.hasBiomeStageReached(cx, cz)) continue;

                    // Cone filter
                    if (!DirectionalBias.includeInNoiseTier(dir[0], dir[1], cx, cz, pcx, pcz, cosTrailingThreshold)) continue;

                    // Compute priority with directional bias
                    int dirScore = DirectionalBias.computeDirectionalScore(
                        dir[0], dir[1], cx, cz, pcx, pcz);
                    int hilbert = DirectionalBias.hilbertIndex(cx, cz, pcx, pcz);
                    int priority = DirectionalBias.computeCompositePriority(
                        ChunkTask.WarmingLevel.LIGHT, dirScore, ring, hilbert);

                    ChunkTask task = new ChunkTask(cx, cz, priority, now,
                        ChunkTask.WarmingLevel.LIGHT, ring);
                    if (warmingQueue.submit(task)) {
                        stats.recordPlayerLightSubmitted();
                    }
                }
            }
        }
    }

    // ── Region pre-scan ───────────────────────────────────────────────────────

    /**
     * Scans the headers of all not-yet-scanned region files covering the noise radius
     * around the player and marks stored chunks as biome-stage reached.
     */
    private void ensureRegionsCovered(int playerChunkX, int playerChunkZ, int noiseRadius, MinecraftServer server) {
        // Region coordinates: 32x32 chunks per region file
        int minRegX = playerChunkX - noiseRadius >> 5;
        int maxRegX = playerChunkX + noiseRadius >> 5;
        int minRegZ = playerChunkZ - noiseRadius >> 5;
        int maxRegZ = playerChunkZ + noiseRadius >> 5;

        long startNs = 0L;
        int scannedCount = 0;
        boolean debug = CleanerMod.LOGGER.isDebugEnabled();
        if (debug) {
            startNs = System.nanoTime();
        }

        for (int rx = minRegX; rx <= maxRegX; rx++) {
            for (int rz = minRegZ; rz <= maxRegZ; rz++) {
                if (!WarmupState.getInstance().hasRegionBeenScanned(rx, rz)) {
                    // The region is marked scanned before the header is read, so a missing or
                    // unreadable file is never retried. Marking it first also stops a second pass
                    // over the same region from reading the file again.
                    WarmupState.getInstance().markRegionScanned(rx, rz);
                    scanRegionFileHeader(server, rx, rz);
                    scannedCount++;
                }
            }
        }

        if (debug && scannedCount > 0) {
            double ms = (System.nanoTime() - startNs) / 1E06;
            CleanerMod.LOGGER.debug("Region pre-scan: {} new files in {}ms for player at chunk ({}, {})",
                scannedCount, String.format("%.1f", ms), playerChunkX, playerChunkZ);
        }
    }

    /**
     * Reads the location table of a region file and marks every chunk with a
     * non-zero entry as biome-stage reached. Missing or unreadable files are ignored.
     */
    private void scanRegionFileHeader(MinecraftServer server, int regionX, int regionZ) {
        Path regionDir = server.getWorldPath(LevelResource.ROOT).resolve("region");
        Path mcaFile = regionDir.resolve("r." + regionX + "." + regionZ + ".mca");
        if (!Files.exists(mcaFile)) return;

        try (FileChannel channel = FileChannel.open(mcaFile, StandardOpenOption.READ)) {
            // Header: 1024 four-byte location entries
            ByteBuffer header = ByteBuffer.allocate(4096);
            int bytesRead = channel.read(header);
            // A file shorter than the 4096-byte location table cannot be read reliably, so it is
            // skipped without marking any chunk. One read() call may also return fewer bytes than
            // are available, and that case is skipped the same way.
            if (bytesRead < 4096) return;
            header.flip();

            WarmupState warmupState = WarmupState.getInstance();
            int baseChunkX = regionX << 5;
            int baseChunkZ = regionZ << 5;
            for (int i = 0; i < 1024; i++) {
                // Each location entry is a 4-byte big-endian int; a zero entry means that slot has
                // no stored chunk. The entry index runs x-fastest, so index i maps to local x = i
                // % 32 and local z = i / 32. For example, i = 33 gives local (1, 1).
                int offset = header.getInt(i * 4);
                if (offset != 0) {
                    warmupState.markBiomeStageReached(baseChunkX + i % 32, baseChunkZ + i / 32);
                }
            }
        } catch (IOException e) {
            // Unreadable region file — skip
        }
    }

    // ── WarmingCoordinator — decoupled thread for region scanning + submission ──

    /** Reference to the running MinecraftServer — set on each prediction cycle, used for coordinator region scanning. */
    private volatile MinecraftServer serverRef;

    /** Background coordinator that processes NoiseScanRequests and performs region pre-scan. */
    private final WarmingCoordinator coordinator;

    /**
     * Background thread that performs region header scanning and noise-tier task
     * generation, decoupled from the main server tick thread.
     * <p>
     * Main thread only generates requests and enqueues them.
     * Coordinator thread handles the I/O-heavy work (region file access, status checks).
     * <p>
     * Uses ConcurrentLinkedQueue + LockSupport.park().
     */
    private class WarmingCoordinator {

        private final ConcurrentLinkedQueue<NoiseScanRequest> requestQueue = new ConcurrentLinkedQueue<>();

        private final Thread thread;
        private volatile boolean running = true;

        WarmingCoordinator() {
            this.thread = new Thread(this::loop, "BiomeCleaner-Coordinator");
            this.thread.setDaemon(true);
            this.thread.setPriority(Thread.MIN_PRIORITY);
            this.thread.setUncaughtExceptionHandler((t, e) ->
                CleanerMod.LOGGER.error("Coordinator thread died unexpectedly", e));
        }

        void start() {
            thread.start();
        }

        /** Publish a scan request — never blocks the main thread. */
        void publish(NoiseScanRequest request) {
            requestQueue.offer(request);
        }

        /** Wake the coordinator from park if there's pending work. */
        void signal() {
            LockSupport.unpark(thread);
        }

        private void loop() {
            while (running) {
                NoiseScanRequest request = requestQueue.poll();

                if (request == null) {
                    // No work: park until signaled
                    LockSupport.park(this);
                    // park can return spuriously or because of the unpark from signal. The thread
                    // exits only when it was interrupted and running is false.
                    // Thread.interrupted() clears the flag, so a stray interrupt does not make the
                    // next park return at once.
                    if (Thread.interrupted() && !running) return;
                    continue;
                }

                // Drain all pending requests for batch efficiency
                List<NoiseScanRequest> batch = new ArrayList<>();
                batch.add(request);
                NoiseScanRequest next;
                while ((next = requestQueue.poll()) != null) {
                    batch.add(next);
                }

                // Process all requests in batch + build player position list for outlier cleanup
                int maxRadius = 0;
                List<int[]> playerPositions = new ArrayList<>(batch.size());
                for (NoiseScanRequest req : batch) {
                    try {
                        processRequest(req);
                    } catch (Exception e) {
                        CleanerMod.LOGGER.debug("Coordinator error processing request: {}", e.getMessage());
                    }
                    // Track max noise radius + horizonChunks for outlier removal
                    playerPositions.add(new int[]{req.playerChunkX(), req.playerChunkZ()});
                    // A single radius, the largest noiseRadius plus horizon across the batch, is
                    // applied to every position. This means that with mixed radii, no player's
                    // tasks are removed within that player's own range.
                    maxRadius = Math.max(maxRadius, req.noiseRadius() + req.horizonChunks());
                }
                // The main thread may still be publishing the other players' requests, so every
                // player with a snapshot keeps the tasks around it too.
                for (ChunkPredictor.PredictionSnapshot snapshot : latestSnapshots.values()) {
                    playerPositions.add(new int[]{snapshot.playerChunkX(), snapshot.playerChunkZ()});
                }

                // Remove queued tasks beyond the max radius from all player positions
                warmingQueue.removeOutsideAllPlayers(playerPositions, maxRadius);

            }
        }

        private void processRequest(NoiseScanRequest req) {
            // Region header pre-scan (I/O-heavy — runs on coordinator, not main thread)
            MinecraftServer server = serverRef;
            // serverRef is set by the main thread before any request is published, and it is
            // cleared on shutdown. Region pre-scan is skipped when it is null.
            if (server != null) {
                ensureRegionsCovered(req.playerChunkX(), req.playerChunkZ(),
                    req.noiseRadius(), server);
            }

            // Noise-tier scanning + task submission (status check + directional filter)
            scanNoiseTier(
                req.pcx(), req.pcz(),
                req.fullRadius(), req.noiseRadius(),
                req.dir(), WarmupState.getInstance(),
                req.innerStats(), req.cosTrailingThreshold(), req.now()
            );
        }

        /** Gracefully stop the coordinator thread. */
        void shutdown() {
            // running is cleared before the interrupt and unpark, so the loop sees both conditions
            // that make it exit from park. join waits at most 2s; the thread is a daemon and does
            // not keep the JVM alive.
            running = false;
            thread.interrupt();
            LockSupport.unpark(thread);
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ── Worker Task Execution ─────────────────────────────────────────────────

    /**
     * Executes a single warming task from the queue.
     *
     * <ul>
     *   <li>LIGHT — calls {@code WarmingTiers.warmNoiseTier()} unless the biome stage
     *       is already reached.</li>
     *   <li>FULL — calls {@code WarmingTiers.warmFullTier()} unless a prepared chunk
     *       already exists, tracking start/completion in WarmupState.</li>
     * </ul>
     */
    private void executeOneTask() {
        // The depth is read before polling, so it includes the task this worker is about to take.
        int queueDepthAtStart = warmingQueue.approximateSize();
        ChunkTask task;
        try {
            task = warmingQueue.pollBlocking(config.workerSleepMs());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }

        if (task == null) return; // timeout on poll

        // JFR: one event per warming task
        WarmingTaskCompleted taskEvent = new WarmingTaskCompleted();
        taskEvent.begin();
        taskEvent.chunkX = task.chunkX();
        taskEvent.chunkZ = task.chunkZ();
        taskEvent.queueDepthAtStart = queueDepthAtStart;
        taskEvent.chunkDistance = task.chunkDistance();

        // Check if task is stale
        if (task.isStale(System.currentTimeMillis(), config.staleTaskTimeout())) {
            stats.recordSkippedStale();
            taskEvent.skipped = true;
            taskEvent.skipReason = "STALE";
            taskEvent.tier = task.level().name();
            if (taskEvent.shouldCommit()) taskEvent.commit();
            return;
        }

        // The volatile field is read once, so the whole task uses one context even if tick
        // replaces it during execution.
        GeneratorContext ctx = generatorContext;
        if (ctx == null) {
            // No context exists before the first prediction cycle succeeds. The task is dropped
            // and the event is committed without a tier.
            if (taskEvent.shouldCommit()) taskEvent.commit();
            return;
        }

        // Record allocation before task execution
        long allocBefore = THREAD_MX_BEAN.getThreadAllocatedBytes(
            Thread.currentThread().getId());

        try {
            int cx = task.chunkX();
            int cz = task.chunkZ();

            if (task.level() == ChunkTask.WarmingLevel.FULL) {
                // Skip if a prepared chunk already exists
                if (ctx.preparedChunks().contains(cx, cz)) {
                    stats.recordSkippedCached();
                    taskEvent.skipped = true;
                    taskEvent.skipReason = "CACHED";
                    taskEvent.tier = "FULL";
                    if (taskEvent.shouldCommit()) taskEvent.commit();
                    return;
                }

                // Start and completion are marked around the warmup call. An exception from
                // warmFullTier skips markWarmupCompleted, so the chunk stays marked as started.
                WarmupState.getInstance().markWarmupStarted(cx, cz);

                long startNs = System.nanoTime();
                WarmingTiers.FullTierResult fullResult = WarmingTiers.warmFullTier(cx, cz, ctx);
                int preWarmed = fullResult.preWarmedQuarts();
                long durationNs = System.nanoTime() - startNs;

                WarmupState.getInstance().markWarmupCompleted(cx, cz);

                // JFR: populate event fields
                taskEvent.tier = "FULL";
                taskEvent.noisePreWarmedQuarts = Math.max(preWarmed, 0);
                NoiseCache.AdaptivePrefetchStats adaptive = fullResult.adaptivePrefetchStats();
                taskEvent.adaptivePrefetchTriggered = adaptive.triggered();
                taskEvent.adaptivePrefetchTriggerQx = adaptive.triggerQx();
                taskEvent.adaptivePrefetchTriggerQz = adaptive.triggerQz();
                taskEvent.adaptivePrefetchTriggerMisses = adaptive.triggerMisses();
                taskEvent.adaptivePrefetchQuarts = adaptive.prefetchedQuarts();
                taskEvent.adaptivePrefetchMissesAfter = adaptive.missesAfterPrefetch();

                // A negative preWarmed value means the chunk was already claimed elsewhere, and it
                // is counted as cached. The event field is clamped to 0 so JFR never records a
                // negative count.
                if (preWarmed >= 0) {
                    stats.recordFullProcessed(durationNs);
                    stats.recordWarmingCost(durationNs); // proactive warming cost
                    // 16 is the number of quarts probed per chunk, so the pre-warmed ratio is
                    // preWarmed out of 16.
                    stats.recordFullWarmingNoiseCacheProbe(preWarmed, 16);
                    // Record full-warming time split by whether all 16 quarts were pre-warmed
                    if (preWarmed == 16) {
                        stats.recordFullWarmingWithNoiseWarm(durationNs);
                    } else {
                        stats.recordFullWarmingWithoutNoiseWarm(durationNs);
                    }
                } else {
                    // Negative result: another thread raced this task
                    stats.recordSkippedCached();
                    taskEvent.skipped = true;
                    taskEvent.skipReason = "RACED";
                }
            } else {
                // Light warming
                if (WarmupState.getInstance().hasBiomeStageReached(cx, cz)) {
                    // Biome stage already reached — skip
                    stats.recordSkippedCached();
                    taskEvent.skipped = true;
                    taskEvent.skipReason = "STATUS_REACHED";
                    taskEvent.tier = "LIGHT";
                    if (taskEvent.shouldCommit()) taskEvent.commit();
                    return;
                }

                long startNs = System.nanoTime();
                WarmingTiers.warmNoiseTier(cx, cz, ctx);
                stats.recordLightProcessed(System.nanoTime() - startNs);

                // JFR: light warming succeeded
                taskEvent.tier = "LIGHT";
            }
        } catch (Exception e) {
            CleanerMod.LOGGER.debug("Error warming chunk ({}, {}): {}",
                task.chunkX(), task.chunkZ(), e.getMessage());
        }

        // Record allocation after task execution
        long allocAfter = THREAD_MX_BEAN.getThreadAllocatedBytes(
            Thread.currentThread().getId());
        // The value is clamped at 0 in case the allocation counter goes backwards or is
        // unsupported and returns -1.
        taskEvent.allocatedBytes = Math.max(0, allocAfter - allocBefore);

        if (taskEvent.shouldCommit()) taskEvent.commit();

        // Per-task eviction check, without waiting for the 100-tick timer
        tryPerformEviction(ctx);
    }

    // ── Monitoring ────────────────────────────────────────────────────────────

    /**
     * Emits a snapshot of current warming performance metrics to JFR.
     * Called every 100 ticks (~5 s), aligned with cache eviction checks.
     */
    private void emitWarmingStatsSnapshot() {
        WarmingStatsSnapshot snap = new WarmingStatsSnapshot();

        // Derived rates
        snap.warmingHitRate = stats.getWarmingHitRate();
        snap.wasteRate      = stats.getWasteRate();
        snap.latenessRate   = stats.getLatenessRate();

        // Average lead time and warming cost
        snap.averageLeadTimeMs        = stats.getAverageLeadTimeMs();
        snap.leadTimeSampleCount      = stats.getLeadTimeCount();
        snap.averageWarmingCostMs     = stats.getAverageWarmingCostMs();
        snap.warmingCostSampleCount   = stats.getWarmingCostCount();

        // Average miss cost
        snap.averageMissCostMs        = stats.getAverageMissCostMs();
        snap.missCostSampleCount      = stats.getMissCostCount();

        // Raw counters
        snap.warmingHits    = stats.getWarmingHits();
        snap.warmingMisses  = stats.getWarmingMisses();
        snap.lateChunks     = stats.getLateChunks();
        snap.onTimeChunks   = stats.getOnTimeChunks();
        snap.wastedEntries  = stats.getWastedEntries();
        snap.usedEntries    = stats.getUsedEntries();

        // Biome-stage cache metrics
        snap.noiseTierHits          = stats.getNoiseTierHits();
        snap.noiseTierMisses        = stats.getNoiseTierMisses();
        snap.noiseCachePreWarmQuarts = stats.getNoiseCachePreWarmQuarts();
        snap.noiseCacheProbeQuarts   = stats.getNoiseCacheProbeQuarts();
        snap.fullTierHits           = stats.getFullTierHits();
        snap.fullTierMisses         = stats.getFullTierMisses();

        // Noise and stability cache counters
        NoiseCache nc = generatorContext != null ? generatorContext.algorithmCaches().getNoise() : null;
        snap.noiseCacheHits   = nc != null ? nc.getHits()   : 0L;
        snap.noiseCacheMisses = nc != null ? nc.getMisses() : 0L;

        StabilityCache sc = generatorContext != null ? generatorContext.algorithmCaches().getStability() : null;
        snap.stabilityCacheHits   = sc != null ? sc.getHits()   : 0L;
        snap.stabilityCacheMisses = sc != null ? sc.getMisses() : 0L;

        // Full-warming effect metrics
        snap.fullWarmingNoiseCachePreWarmQuarts = stats.getFullWarmingNoiseCachePreWarmQuarts();
        snap.fullWarmingNoiseCacheProbeQuarts  = stats.getFullWarmingNoiseCacheProbeQuarts();
        snap.averageFullWarmingTimeWithNoiseWarmMs    = stats.getAverageFullWarmingTimeWithNoiseWarmMs();
        snap.fullWarmingCountWithNoiseWarm             = stats.getFullWarmingCountWithNoiseWarm();
        snap.averageFullWarmingTimeWithoutNoiseWarmMs = stats.getAverageFullWarmingTimeWithoutNoiseWarmMs();
        snap.fullWarmingCountWithoutNoiseWarm         = stats.getFullWarmingCountWithoutNoiseWarm();

        // Warming task execution metrics
        snap.lightSubmitted = stats.getLightSubmitted();
        snap.lightProcessed = stats.getLightProcessed();
        snap.fullSubmitted  = stats.getFullSubmitted();
        snap.fullProcessed  = stats.getFullProcessed();
        snap.averageLightWarmingTimeMs = stats.getAverageLightWarmingTimeMs();
        snap.averageFullWarmingTimeMs  = stats.getAverageFullWarmingTimeMs();
        snap.skippedStale      = stats.getSkippedStale();
        snap.skippedCached     = stats.getSkippedCached();
        snap.skippedDuplicate  = stats.getSkippedDuplicate();
        snap.skippedInPipeline = stats.getSkippedInPipeline();
        snap.skippedByVanillaStatus = stats.getSkippedByVanillaStatus();

        // Eviction metrics
        snap.evictionCycles     = stats.getEvictionCycles();
        snap.averageEvictionTimeMs = stats.getAverageEvictionTimeMs();

        // Adaptive tuning state
        snap.currentConeAngle        = tuningController.getConeAngle();
        snap.currentPredictionHorizon = tuningController.getPredictionHorizon();
        snap.isThrottled             = tuningController.isThrottled();

        // Circuit breaker metrics
        snap.vanillaCheckCircuitTripped = stats.getVanillaCheckCircuitTripped();

        if (snap.shouldCommit()) snap.commit();
    }

    // ── Cache Eviction ────────────────────────────────────────────────────────

    /**
     * Trims caches by distance from players after each warming task and records
     * an eviction cycle when entries were actually evicted.
     */
    private void tryPerformEviction(GeneratorContext ctx) {
        long startNs = System.nanoTime();
        long beforeCount = ctx.caches().getEvictionCount();
        ctx.caches().trimFarFrom(this::getPlayerPositionsForEviction);
        // Only record if eviction actually happened
        if (ctx.caches().getEvictionCount() > beforeCount) {
            stats.recordEvictionCycle(System.nanoTime() - startNs);
        }
    }

    /**
     * Gets current player chunk positions for eviction distance calculations.
     *
     * @return snapshot list of player chunk positions
     */
    private List<AlgorithmCacheSet.PlayerChunkPosition> getPlayerPositionsForEviction() {
        List<AlgorithmCacheSet.PlayerChunkPosition> result = new ArrayList<>();
        // Positions come from the last prediction snapshots, so they can lag behind the real
        // positions by up to one prediction interval.
        for (ChunkPredictor.PredictionSnapshot snapshot : latestSnapshots.values()) {
            result.add(new AlgorithmCacheSet.PlayerChunkPosition(
                snapshot.playerChunkX(), snapshot.playerChunkZ()
            ));
        }
        return result;
    }

    // ── Accessors / Lifecycle ─────────────────────────────────────────────────

    /** Returns the latest prediction snapshot for a player, or null if none. */
    public ChunkPredictor.PredictionSnapshot getPlayerSnapshot(UUID playerId) {
        return latestSnapshots.get(playerId);
    }

    /** Returns the statistics tracker. */
    public WarmupStats getStats() { return stats; }

    /** Returns the adaptive tuning controller. */
    public AdaptiveTuningController getTuningController() { return tuningController; }

    /** Returns the current warming queue. */
    public WarmingQueue getWarmingQueue() { return warmingQueue; }

    /** Returns the MSPT-aware worker thread pool. */
    public MsptScalingThreadPool getWorkerPool() { return workerPool; }

    /** Returns the current generator context (may be null before the first prediction cycle). */
    public GeneratorContext getGeneratorContext() { return generatorContext; }

    /** Returns the current queue depth. */
    public int getQueueDepth() { return warmingQueue.size(); }

    /** Returns the number of active worker threads. */
    public int getActiveWorkers() { return workerPool.getActiveThreadCount(); }

    /** Returns the target number of worker threads. */
    public int getTargetWorkers() { return workerPool.getTargetThreadCount(); }

    /**
     * Shuts down the pre-processing system.
     * Stops worker threads, clears queue, and resets state.
     */
    public void shutdown() {
        // Stop coordinator first
        coordinator.shutdown();
        workerPool.shutdown();
        warmingQueue.clear();
        predictor.clearAll();
        latestSnapshots.clear();
        // WarmupState is a process-wide singleton, and clearing it also clears the record of which
        // regions were scanned.
        WarmupState.getInstance().clear();
        serverRef = null;
        CleanerMod.LOGGER.info("Preprocessing system shut down. {}", stats.getDetailedSummary());
    }
}
