package com.qualetia.cleaner.warmup;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Player movement prediction via Holt's double exponential smoothing of position,
 * combined with stationarity detection and yaw look direction.
 *
 * <p>While a player moves, the effective direction is the smoothed velocity direction.
 * Once a player has been below the velocity threshold for at least 3 seconds, the
 * effective direction switches to the look direction derived from yaw.</p>
 */
public class ChunkPredictor {

    // ============== DOUBLE EXPONENTIAL SMOOTHING ==============

    /** Level smoothing factor (alpha). Higher = more responsive to position changes. */
    private static final double ALPHA = 0.3;

    /** Trend smoothing factor (beta). Higher = faster trend adaptation. */
    private static final double BETA = 0.1;

    // ============== TELEPORTATION DETECTION ==============

    /** If a player moves more than this many blocks between updates, treat as teleport/respawn. */
    private static final double TELEPORT_THRESHOLD = 128.0;

    // ============== STATIONARITY DETECTION ==============

    /**
     * Velocity threshold (blocks/second) to consider a player stationary.
     */
    private static final double STATIONARY_VELOCITY_THRESHOLD = 0.5;

    /**
     * Duration (ms) a player must stay below the velocity threshold before being
     * marked stationary.
     */
    private static final long STATIONARY_DURATION_MS = 3_000;

    /** Per-player double exponential smoothing state. */
    static final class PlayerPredictionState {
        /**
         * The level is the smoothed position in blocks, and the trend is the smoothed change per
         * update, not per second.
         */
        double levelX, levelZ;
        double trendX, trendZ;
        double lastRawX, lastRawZ;
        /**
         * Written on every update but never read by prediction; the stationarity timing uses
         * stationarySinceMs instead.
         */
        long lastUpdateTimeMs;
        /** Timestamp since which the player has been below the velocity threshold. */
        long stationarySinceMs;
        boolean stationary;
        float lastYawDegrees;

        PlayerPredictionState(double x, double z, long timeMs) {
            this.levelX = x;
            this.levelZ = z;
            this.trendX = 0;
            this.trendZ = 0;
            this.lastRawX = x;
            this.lastRawZ = z;
            this.lastUpdateTimeMs = timeMs;
            // The stationary period counts from creation, so a player who never moves becomes
            // stationary 3 s after their first update.
            this.stationarySinceMs = timeMs;
            this.stationary = false;
            this.lastYawDegrees = 0;
        }
    }

    /**
     * Prediction snapshot — Holt's linear model state for one player.
     *
     * <p>Predicted position at future step t: level + t * trend.</p>
     *
     * <p>When {@link #stationary} is true, {@link #effectiveDirection} returns the
     * look direction derived from yaw instead of the velocity direction.</p>
     */
    public record PredictionSnapshot(
            double levelX, double levelZ,
            double trendX, double trendZ,
            double velocityMagnitude,
            boolean stationary,
            float lookYawDegrees,
            int playerChunkX, int playerChunkZ
    ) {
        /** Get predicted world position t update intervals ahead. */
        public double[] forecast(double t) {
            return new double[]{levelX + t * trendX, levelZ + t * trendZ};
        }

        /** Compute predicted chunk at forecast time. */
        public int[] forecastChunk(double t) {
            double[] pos = forecast(t);
            // floor rather than a cast, so negative positions map to the right chunk; -1 gives
            // chunk -1, not 0.
            return new int[]{
                    (int) Math.floor(pos[0] / 16.0),
                    (int) Math.floor(pos[1] / 16.0)
            };
        }

        /** Normalized trend vector (velocity direction). Zero if the trend is negligible. */
        public double[] velocityDirection() {
            double mag = Math.sqrt(trendX * trendX + trendZ * trendZ);
            // Below 1e-6 the direction is too unstable to normalize, so a zero vector means no
            // bias.
            if (mag < 1e-6) return new double[]{0, 0};
            return new double[]{trendX / mag, trendZ / mag};
        }

        /**
         * Look-direction vector derived from yaw. Minecraft yaw 0 = south (+Z),
         * 90 = west (-X).
         */
        public double[] lookDirection() {
            double yawRad = Math.toRadians(lookYawDegrees);
            // Example: yaw 90 gives (-1, 0), facing west, and yaw 0 gives (0, 1), facing south.
            return new double[]{-Math.sin(yawRad), Math.cos(yawRad)};
        }

        /**
         * Effective direction for spatial bias.
         *
         * <p>When stationary, returns look direction (yaw). When moving, returns
         * velocity direction.</p>
         */
        public double[] effectiveDirection() {
            if (stationary) {
                return lookDirection();
            }
            return velocityDirection();
        }
    }

    private final Map<UUID, PlayerPredictionState> playerStates = new ConcurrentHashMap<>();

    /**
     * Update prediction for a player from current position and yaw.
     *
     * <p>Uses Holt's linear model for per-player trend (velocity). When trend shows
     * stationary movement and the player has been stationary for ≥3s, yaw-based look
     * direction takes over as the effective bias input.</p>
     *
     * @param player the server player
     * @param updateIntervalMs interval between updates, used to convert trend to blocks/second
     * @return current prediction snapshot
     */
    public PredictionSnapshot update(ServerPlayer player, long updateIntervalMs) {
        UUID playerId = player.getUUID();
        double currentX = player.position().x;
        double currentZ = player.position().z;
        float currentYaw = player.getYRot();
        // Wall-clock time drives the stationarity timer, so a system clock jump can shorten or
        // lengthen the 3 s wait.
        long now = System.currentTimeMillis();

        PlayerPredictionState state = playerStates.get(playerId);
        if (state == null) {
            state = new PlayerPredictionState(currentX, currentZ, now);
            state.lastYawDegrees = currentYaw;
            playerStates.put(playerId, state);
            // The first sample only seeds the state, so the snapshot has zero trend and is not
            // stationary.
            return createSnapshot(state, updateIntervalMs); // No trend yet
        }

        // Check for teleportation/respawn: large displacement means reset, not a regular update
        double dx = currentX - state.lastRawX;
        double dz = currentZ - state.lastRawZ;
        double displacement = Math.sqrt(dx * dx + dz * dz);
        // The threshold is raw blocks per update, not per second, so its meaning depends on the
        // update interval; for example, 128 blocks in 250 ms is over 500 blocks/s.
        if (displacement > TELEPORT_THRESHOLD) {
            // Reset state to current position with zero trend
            state.levelX = currentX;
            state.levelZ = currentZ;
            state.trendX = 0;
            state.trendZ = 0;
            state.lastRawX = currentX;
            state.lastRawZ = currentZ;
            state.lastUpdateTimeMs = now;
            state.stationarySinceMs = now;
            state.stationary = false;
            state.lastYawDegrees = currentYaw;
            return createSnapshot(state, updateIntervalMs);
        }

        // Holt's levels
        double prevLevelX = state.levelX;
        // The previous level has to be kept before it is overwritten, because the trend step needs
        // the change in level.
        double prevLevelZ = state.levelZ;

        // The new level blends 30% of the raw sample with 70% of the last forecast. Example: level
        // 0, trend 1 and raw 10 give 3.7.
        state.levelX = ALPHA * currentX + (1 - ALPHA) * (state.levelX + state.trendX);
        state.levelZ = ALPHA * currentZ + (1 - ALPHA) * (state.levelZ + state.trendZ);

        // Holt's trends
        state.trendX = BETA * (state.levelX - prevLevelX) + (1 - BETA) * state.trendX;
        state.trendZ = BETA * (state.levelZ - prevLevelZ) + (1 - BETA) * state.trendZ;

        state.lastRawX = currentX;
        state.lastRawZ = currentZ;
        state.lastUpdateTimeMs = now;

        // Stationarity detection: trendX/trendZ are in blocks per update.
        // Multiply by updates/second to convert to blocks/second.
        state.lastYawDegrees = currentYaw;

        double velocityBlocksPerUpdate = Math.sqrt(
                state.trendX * state.trendX + state.trendZ * state.trendZ);
        // A non-positive interval is treated as 250 ms, four updates per second; createSnapshot
        // has to keep the same fallback.
        double updatesPerSecond = updateIntervalMs > 0 ? 1000.0 / updateIntervalMs : 4.0;
        double velocityBlocksPerSecond = velocityBlocksPerUpdate * updatesPerSecond;
        if (velocityBlocksPerSecond < STATIONARY_VELOCITY_THRESHOLD) {
            // The flag flips only once the full 3 s have passed below the threshold. Slow drift
            // under 0.5 blocks/s never resets the timer.
            if (!state.stationary && (now - state.stationarySinceMs) >= STATIONARY_DURATION_MS) {
                state.stationary = true;
            }
        } else {
            // Resuming movement — flush stationary period
            state.stationarySinceMs = now;
            state.stationary = false;
        }

        return createSnapshot(state, updateIntervalMs);
    }

    private PredictionSnapshot createSnapshot(PlayerPredictionState state, long updateIntervalMs) {
        double velocityBlocksPerUpdate = Math.sqrt(
                state.trendX * state.trendX + state.trendZ * state.trendZ);
        double updatesPerSecond = updateIntervalMs > 0 ? 1000.0 / updateIntervalMs : 4.0;
        double velocityBlocksPerSecond = velocityBlocksPerUpdate * updatesPerSecond;
        return new PredictionSnapshot(
                state.levelX, state.levelZ,
                state.trendX, state.trendZ,
                velocityBlocksPerSecond,
                state.stationary, state.lastYawDegrees,
                (int) Math.floor(state.levelX / 16.0),
                (int) Math.floor(state.levelZ / 16.0)
        );
    }

    /** Get the latest prediction snapshot for a player. */
    public PredictionSnapshot getSnapshot(UUID playerId, long updateIntervalMs) {
        PlayerPredictionState state = playerStates.get(playerId);
        // Returns null, not an empty value, for players with no state yet; callers must check for
        // it.
        if (state == null) return null;
        return createSnapshot(state, updateIntervalMs);
    }

    /** Clear prediction state for a player (e.g. disconnect, teleport). */
    public void clearPlayerState(ServerPlayer player) {
        playerStates.remove(player.getUUID());
    }

    /** Clear prediction state for a player by UUID (disconnect). */
    public void clearPlayerState(UUID playerId) {
        playerStates.remove(playerId);
    }

    /** Clear all prediction state (server shutdown). */
    public void clearAll() {
        playerStates.clear();
    }
}
