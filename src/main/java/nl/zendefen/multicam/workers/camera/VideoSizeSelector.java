/*
 * Picks the output canvas size closest to a requested width and height from a list of supported
 * sizes. choose first looks for an exact match. It then scores every valid candidate twice in one
 * pass: by log area distance among sizes with nearly the same aspect ratio, and by a combined
 * aspect and area score across all of them. better decides each replacement, and the winner is
 * returned as a Choice that records whether it was exact and whether its aspect matched.
 */
package nl.zendefen.multicam.workers.camera;

import java.util.List;

/**
 * Pure scoring for choosing a canvas size from a device's supported sizes (plain
 * {@code int[]{width, height}} pairs). Kept free of Android types so it is JVM-testable.
 */
public final class VideoSizeSelector {

    /** Same-family means the chosen canvas is within this fractional aspect distance of the target. */
    static final double ASPECT_TOLERANCE = 0.02;

    private VideoSizeSelector() {
    }

    /**
     * Chooses a canvas from {@code candidates} for a target size. Preference, in order: (1) an
     * exact supported mode, (2) the same-family mode (within {@value ASPECT_TOLERANCE} of the
     * target aspect) closest in area to the target, (3) otherwise the closest supported size
     * overall. Ties prefer the smaller canvas.
     *
     * @return the chosen canvas, or null when {@code candidates} is null, empty or has no
     *         positive size, or the target is non-positive
     */
    public static Choice choose(int targetW, int targetH, List<int[]> candidates) {
        if (candidates == null || candidates.isEmpty() || targetW <= 0 || targetH <= 0) {
            return null;
        }

        // 1. Exact supported mode: use it as-is.
        for (int[] size : candidates) {
            // Entries are read as width at index 0 and height at index 1, so a 1080x1920 entry
            // does not match a 1920x1080 target.
            if (size[0] == targetW && size[1] == targetH) {
                return new Choice(targetW, targetH, true, true);
            }
        }

        double targetAspect = (double) targetW / targetH;
        double targetArea = (double) targetW * targetH;

        int[] sameBest = null;      // same-family, closest area
        double sameBestScore = Double.MAX_VALUE;
        int[] overallBest = null;   // closest supported overall
        double overallBestScore = Double.MAX_VALUE;

        for (int[] size : candidates) {
            int w = size[0];
            int h = size[1];
            if (w <= 0 || h <= 0) {
                continue;
            }
            double area = (double) w * h;
            // Log ratios make the distance symmetric: half the target area and double the target
            // area both score ln 2, about 0.693.
            double areaLogDist = Math.abs(Math.log(area / targetArea));
            double aspectLogDist = Math.abs(Math.log(((double) w / h) / targetAspect));

            // The tolerance is relative: for a 16:9 target (1.778), ratios from about 1.742 to
            // 1.813 qualify, so 1920x1088 (1.765) is same-family but 4:3 is not.
            boolean sameFamily = Math.abs(((double) w / h) / targetAspect - 1.0) <= ASPECT_TOLERANCE;
            if (sameFamily && better(areaLogDist, area, sameBestScore, sameBest)) {
                sameBest = size;
                sameBestScore = areaLogDist;
            }

            // Aspect distance weighs twice as much as area distance.
            double overallScore = 2.0 * aspectLogDist + areaLogDist;
            if (better(overallScore, area, overallBestScore, overallBest)) {
                overallBest = size;
                overallBestScore = overallScore;
            }
        }

        // 2. Same-family mode closest in area.
        if (sameBest != null) {
            // A same-family size wins over every overall score, even when a size of another aspect
            // is closer in area.
            return new Choice(sameBest[0], sameBest[1], false, true);
        }

        // 3. Closest supported overall.
        if (overallBest != null) {
            return new Choice(overallBest[0], overallBest[1], false, false);
        }
        // Reached only when every candidate had a non-positive dimension.
        return null;
    }

    /** True when the candidate score beats the incumbent, preferring the smaller canvas on ties. */
    private static boolean better(double score, double area, double bestScore, int[] best) {
        if (best == null) {
            return true;
        }
        // The 1e-12 margin treats scores that differ only by rounding as ties, so the smaller area
        // decides them.
        if (score < bestScore - 1e-12) {
            return true;
        }
        return Math.abs(score - bestScore) <= 1e-12
                && area < (double) best[0] * best[1];
    }

    /** Outcome of {@link #choose}, in plain dimensions. */
    public static final class Choice {

        public final int width;
        public final int height;
        /** The target matched a supported mode exactly. */
        public final boolean exact;
        /**
         * True for exact matches and same-family picks, false for the overall fallback.
         */
        public final boolean sameAspect;

        Choice(int width, int height, boolean exact, boolean sameAspect) {
            this.width = width;
            this.height = height;
            this.exact = exact;
            this.sameAspect = sameAspect;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }
}
