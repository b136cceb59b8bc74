/*
 * Picks the rate to record or preview and the rate the camera must stream at, from a requested
 * rate and the camera's offered rates. It also derives decimation timing, bitrate and encoder rate
 * hints. create and selectableRates both pass the offered rates through sanitize, so each works on
 * a sorted, de-duplicated, non-empty list whose first element is the lowest rate. A created plan
 * is immutable. decimationIntervalNanos and describe read its fields, while videoBitrate and
 * encoderRateHints are static and take a rate directly.
 */
package nl.zendefen.multicam.workers.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Pure selection and throttling rules for the recorder and preview.
 *
 * <p>Rates below the camera's lowest stream rate are produced by decimation: the camera keeps
 * streaming at its lowest rate and only one frame per output interval is kept. Rates the camera
 * offers are used directly.
 */
public final class FrameRatePlan {

    /** Default recording/preview rate. */
    public static final int DEFAULT_FPS = 30;

    /** Low-rate decimation steps offered below the camera's lowest rate. */
    public static final int[] DECIMATED_PRESETS = {1, 2, 5, 10};

    /** Bitrate bounds used by {@link #videoBitrate(int)}. */
    public static final int MIN_BITRATE = 2_000_000;

    public static final int MAX_BITRATE = 10_000_000;

    /**
     * This holds the raw argument, including 0. With 0, adjusted is true even when the default of
     * 30 is offered, because 0 differs from outputFps.
     */
    public final int requestedFps;
    /** The rate actually recorded / previewed. */
    public final int outputFps;
    /** The rate the camera streams at: outputFps, or the lowest camera rate when decimating. */
    public final int cameraFps;
    /** True when the output rate is produced by frame decimation rather than requested directly. */
    public final boolean decimated;
    /** True when the output rate is not exactly what was requested. Never an error. */
    public final boolean adjusted;

    private FrameRatePlan(int requestedFps, int outputFps, int cameraFps, boolean decimated) {
        this.requestedFps = requestedFps;
        this.outputFps = outputFps;
        this.cameraFps = cameraFps;
        this.decimated = decimated;
        this.adjusted = requestedFps != outputFps;
    }

    /**
     * Plans one output rate from one stream.
     *
     * <p>Requests offered by the camera are used as-is; requests below the camera's lowest rate
     * become decimated outputs; anything else maps to the nearest offered rate.
     *
     * @param requestedFps the requested rate, or 0 to use the default rate
     */
    public static FrameRatePlan create(int requestedFps, List<Integer> fpsOptions) {
        // After sanitize, index 0 always exists and is the lowest offered rate.
        List<Integer> options = sanitize(fpsOptions);
        int minStream = options.get(0);
        int target = requestedFps > 0 ? requestedFps : DEFAULT_FPS;

        if (options.contains(target)) {
            return new FrameRatePlan(requestedFps, target, target, false);
        }
        // For example, with options [15, 30] a request of 5 records at 5 while the camera streams
        // at 15 with decimation. A request of 0 targets 30 and is matched above before reaching
        // this check.
        if (target < minStream) {
            // Decimation: camera keeps streaming at minStream.
            return new FrameRatePlan(requestedFps, target, minStream, true);
        }
        // Otherwise use the nearest offered rate; on a tie the lower one wins.
        int nearest = options.get(0);
        for (int option : options) {
            if (Math.abs(option - target) < Math.abs(nearest - target)) {
                nearest = option;
            }
        }
        return new FrameRatePlan(requestedFps, nearest, nearest, false);
    }

    /**
     * The rates offered to the user: the decimation presets below the camera's lowest rate,
     * followed by the camera's own {@code fps_options}.
     */
    public static List<Integer> selectableRates(List<Integer> fpsOptions) {
        List<Integer> options = sanitize(fpsOptions);
        List<Integer> rates = new ArrayList<>();
        for (int preset : DECIMATED_PRESETS) {
            // Presets at or above the lowest camera rate are left out, to avoid duplicating or
            // overlapping it. Options [15, 30] give [1, 2, 5, 10, 15, 30], while [5, 30] give [1,
            // 2, 5, 30].
            if (preset < options.get(0)) {
                rates.add(preset);
            }
        }
        rates.addAll(options);
        return rates;
    }

    /** The decimation interval in nanoseconds. */
    public long decimationIntervalNanos() {
        // The integer division truncates, and Math.max guards against dividing by zero. At 5 fps
        // this gives 200,000,000 ns.
        return 1_000_000_000L / Math.max(1, outputFps);
    }

    /**
     * Bitrate for {@code fps}: 40&nbsp;Mb/s scaled by fps/30, clamped to
     * {@link #MIN_BITRATE}..{@link #MAX_BITRATE}.
     */
    public static int videoBitrate(int fps) {
        // The long multiply avoids int overflow for large fps. Because 10 Mb/s is reached at 7.5
        // fps, 8 fps and above all give MAX_BITRATE. 5 fps gives about 6.67 Mb/s, and 1 fps gives
        // 1.33 Mb/s, which is clamped up to 2 Mb/s.
        long bitrate = Math.max(1, fps) * 40_000_000L / DEFAULT_FPS;
        return (int) Math.min(MAX_BITRATE, Math.max(MIN_BITRATE, bitrate));
    }

    /**
     * Ordered rate hints for a recorder to try: the target first, then the conventional rates
     * above it.
     */
    public static int[] encoderRateHints(int targetFps) {
        // The array is sized for the worst case and then trimmed. Target 10 gives [10, 15, 30],
        // target 7 gives [7, 10, 15, 30], and target 30 or more gives just the target.
        int target = Math.max(1, targetFps);
        int[] common = {5, 10, 15, 30};
        int[] hints = new int[common.length + 1];
        int length = 0;
        hints[length] = target;
        length++;
        for (int rate : common) {
            if (rate > target) {
                hints[length] = rate;
                length++;
            }
        }
        int[] out = new int[length];
        System.arraycopy(hints, 0, out, 0, length);
        return out;
    }

    /** Human-readable summary for logs. */
    public String describe() {
        // Locale.US keeps a dot as the decimal separator. For example: "5 fps in file (one frame
        // every 0.20 s from a 15 fps camera stream)".
        return decimated
                ? String.format(
                        Locale.US,
                        "%d fps in file (one frame every %.2f s from a %d fps camera stream)",
                        outputFps,
                        1.0 / outputFps,
                        cameraFps)
                : outputFps + " fps";
    }

    // ---------------------------------------------------------------------------

    private static List<Integer> sanitize(List<Integer> fpsOptions) {
        // Nulls, non-positive values and duplicates are dropped. An empty result falls back to
        // DEFAULT_FPS, so callers can always read index 0.
        List<Integer> options = new ArrayList<>();
        if (fpsOptions != null) {
            for (Integer fps : fpsOptions) {
                if (fps != null && fps > 0 && !options.contains(fps)) {
                    options.add(fps);
                }
            }
        }
        if (options.isEmpty()) {
            options.add(DEFAULT_FPS);
        }
        Collections.sort(options);
        return options;
    }
}
