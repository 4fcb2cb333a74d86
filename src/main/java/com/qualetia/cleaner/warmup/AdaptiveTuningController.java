package com.qualetia.cleaner.warmup;

/**
 * Adjusts how far ahead warming looks from what happened since its last evaluation.
 *
 * <p>Every {@value #EVAL_INTERVAL_TICKS} ticks it reads the lateness and waste rates of the
 * interval (from the differences of the counters, so old history does not pin the settings).
 * Many late chunks mean warming starts too late: the prediction horizon grows and the trailing
 * cone excluded from the noise tier narrows. Many unused prepared results mean warming covers
 * too much: the horizon shrinks and the cone widens. Lateness wins when both are high, as a late
 * chunk costs the server thread while waste only costs a worker. Both stay within fixed bounds.</p>
 */
public class AdaptiveTuningController {

    private static final int EVAL_INTERVAL_TICKS = 100;
    private static final int MIN_HORIZON = 20;
    private static final int MAX_HORIZON = 100;
    private static final int HORIZON_STEP = 10;
    private static final double MIN_CONE = 30.0;
    private static final double MAX_CONE = 90.0;
    private static final double CONE_STEP = 5.0;
    private static final double LATENESS_HIGH = 0.10;
    private static final double WASTE_HIGH = 0.50;
    /** Fewer samples than this in an interval say nothing; the settings stay. */
    private static final long MIN_SAMPLES = 20;
    /** Queued tasks per player beyond which prediction cycles are thinned out. */
    private static final int QUEUE_PER_PLAYER = PreprocessConfig.MAX_QUEUE_SIZE;

    private final WarmupStats stats;
    private final WarmingQueue queue;
    private volatile int playerCount = 1;
    /**
     * Starts at 40 ticks and 60 degrees. Six late intervals in a row reach the 100-tick cap, two
     * wasteful ones reach the 20-tick floor, and six steps either way take the cone to 30 or 90.
     */
    private volatile int predictionHorizon = 40;
    private volatile double coneAngle = 60.0;
    /**
     * The tick count and the last-counter snapshots are plain fields used only in tick(), so
     * tick() must be called from one thread; only the tuned values are volatile for other readers.
     */
    private int ticks;
    private long lastLate, lastOnTime, lastProcessed, lastUsed;

    public AdaptiveTuningController(WarmupStats stats, WarmingQueue queue) {
        this.stats = stats;
        this.queue = queue;
    }

    /** Called once per server tick; evaluates every {@value #EVAL_INTERVAL_TICKS} ticks. */
    public void tick() {
        if (++ticks < EVAL_INTERVAL_TICKS) return;
        ticks = 0;

        long late = stats.getLateChunks(), onTime = stats.getOnTimeChunks();
        long processed = stats.getFullProcessed(), used = stats.getUsedEntries();
        long dLate = late - lastLate, dOnTime = onTime - lastOnTime;
        long dProcessed = processed - lastProcessed, dUsed = used - lastUsed;
        lastLate = late;
        lastOnTime = onTime;
        lastProcessed = processed;
        lastUsed = used;

        // Same definitions as WarmupStats' rates, over this interval only.
        boolean lateHigh = dLate + dOnTime >= MIN_SAMPLES && dLate > LATENESS_HIGH * (dLate + dOnTime);
        // Example: 30 finished chunks with 4 late is high lateness, since 4 > 3. 40 processed with
        // 15 used is high waste, since 25 > 20. A negative difference reads as no waste.
        boolean wasteHigh = dProcessed >= MIN_SAMPLES && dProcessed - dUsed > WASTE_HIGH * dProcessed;
        if (lateHigh) {
            predictionHorizon = Math.min(MAX_HORIZON, predictionHorizon + HORIZON_STEP);
            coneAngle = Math.max(MIN_CONE, coneAngle - CONE_STEP);
        } else if (wasteHigh) {
            predictionHorizon = Math.max(MIN_HORIZON, predictionHorizon - HORIZON_STEP);
            coneAngle = Math.min(MAX_CONE, coneAngle + CONE_STEP);
        }
    }

    /** True when the queue holds more than {@value #QUEUE_PER_PLAYER} tasks per online player. */
    public boolean isThrottled() {
        // Example: with 3 players the queue is throttled above 1500 tasks.
        return queue.approximateSize() > QUEUE_PER_PLAYER * playerCount;
    }

    public void setPlayerCount(int count) {
        // At least one, so an empty server still allows one player's worth of queue.
        this.playerCount = Math.max(1, count);
    }

    /** How far ahead, in ticks, the forecast position lies. */
    public int getPredictionHorizon() {
        return predictionHorizon;
    }

    /** Half-angle in degrees of the trailing cone left out of the noise tier. */
    public double getConeAngle() {
        return coneAngle;
    }
}
