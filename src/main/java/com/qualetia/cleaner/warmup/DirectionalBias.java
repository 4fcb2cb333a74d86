package com.qualetia.cleaner.warmup;

/**
 * Ordering of warming tasks around a player's forecast position: chunks in the direction of
 * travel first, and neighbouring chunks close together in the queue so that workers reuse
 * the noise cache entries that their neighbours filled.
 */
public final class DirectionalBias {

    /** Highest direction score: straight behind. Straight ahead is 0. */
    private static final int MAX_DIR_SCORE = 63;

    // Offsets beyond this are clamped for the Hilbert index (an order-8 curve, 256 x 256 cells).
    private static final int HILBERT_HALF = 128;
    private static final int MAX_RING = 255;

    private DirectionalBias() {}

    /**
     * Scores the chunk's bearing from the centre against the direction, 0 (ahead) to
     * {@link #MAX_DIR_SCORE} (behind). Without a direction, or for the centre chunk, the score is
     * the middle value, neither ahead nor behind.
     */
    public static int computeDirectionalScore(double dirX, double dirZ, int cx, int cz, int pcx, int pcz) {
        double cos = cosine(dirX, dirZ, cx - pcx, cz - pcz);
        double c = Double.isNaN(cos) ? 0.0 : cos;
        // Examples: straight ahead, cos 1, gives 0; sideways, cos 0, gives round(31.5) = 32;
        // straight behind gives 63. NaN also maps to 32.
        return (int) Math.round((1.0 - c) / 2.0 * MAX_DIR_SCORE);
    }

    /**
     * Position of the chunk along a Hilbert curve over the 256 x 256 chunks centred on
     * (pcx, pcz), 0 to 65535: chunks near each other get near indices.
     */
    public static int hilbertIndex(int cx, int cz, int pcx, int pcz) {
        int n = HILBERT_HALF * 2;
        int x = Math.max(0, Math.min(n - 1, cx - pcx + HILBERT_HALF));
        int y = Math.max(0, Math.min(n - 1, cz - pcz + HILBERT_HALF));
        int d = 0;
        for (int s = n / 2; s > 0; s /= 2) {
            int rx = (x & s) > 0 ? 1 : 0;
            int ry = (y & s) > 0 ? 1 : 0;
            // (3*rx)^ry orders the quadrants 0 to 3 as (0,0), (0,1), (1,1), (1,0), so consecutive
            // indices stay in adjacent quadrants.
            d += s * s * ((3 * rx) ^ ry);
            // Rotate the quadrant so the curve stays continuous.
            if (ry == 0) {
                if (rx == 1) {
                    x = s - 1 - x;
                    y = s - 1 - y;
                }
                int t = x;
                x = y;
                y = t;
            }
        }
        return d;
    }

    /**
     * Packs the keys into one non-negative int, most significant first, so that comparing the
     * ints orders by: level (FULL before LIGHT, bit 30), ring (bits 22-29, clamped to 255),
     * direction score (bits 16-21), Hilbert index (bits 0-15).
     */
    public static int computeCompositePriority(ChunkTask.WarmingLevel level, int dirScore, int ring, int hilbert) {
        int levelBit = level == ChunkTask.WarmingLevel.FULL ? 0 : 1;
        int r = Math.max(0, Math.min(MAX_RING, ring));
        int dir = Math.max(0, Math.min(MAX_DIR_SCORE, dirScore));
        // The maximum, FULL bit set aside, is LIGHT with every field full, which packs to exactly
        // Integer.MAX_VALUE, so the result is never negative. Example: FULL, ring 3, score 10,
        // Hilbert 500 gives 13238772.
        return levelBit << 30 | r << 22 | dir << 16 | (hilbert & 0xFFFF);
    }

    /**
     * False for chunks inside the trailing cone: the cosine between the direction and the
     * chunk's offset is below {@code cosTrailingThreshold}. With no direction every chunk is kept.
     */
    public static boolean includeInNoiseTier(double dirX, double dirZ, int cx, int cz, int pcx, int pcz,
                                             double cosTrailingThreshold) {
        double cos = cosine(dirX, dirZ, cx - pcx, cz - pcz);
        return Double.isNaN(cos) || cos >= cosTrailingThreshold;
    }

    /** Cosine of the angle between the two vectors, NaN when either is (near) zero. */
    private static double cosine(double ax, double az, double bx, double bz) {
        double la = Math.sqrt(ax * ax + az * az);
        double lb = Math.sqrt(bx * bx + bz * bz);
        // Chunk offsets are integers, so the offset is only zero for the centre chunk.
        if (la < 1e-6 || lb < 1e-6) return Double.NaN;
        return (ax * bx + az * bz) / (la * lb);
    }
}
