/*
 * Builds a configured but unstarted H.264 encoder in two stages: repeated attempts with the
 * platform's default AVC encoder, one per frame-rate hint, then a single attempt with the first
 * software AVC encoder found in the codec list. Each default attempt creates, wires and configures
 * a fresh codec and releases it if any step throws, so at most one codec survives. The caller's
 * MediaFormat is the shared state: each stage writes the frame rate, size or bitrate it used into
 * it, so on return it describes the configured codec. Default-stage failures are swallowed and
 * only quoted in the fallback warning; software-stage failures propagate to the caller.
 */
package nl.zendefen.multicam.workers.camera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Range;

import nl.zendefen.core.Logger;

/**
 * Creates and configures an AVC (H.264) {@link MediaCodec} encoder in a way that tolerates devices
 * whose default encoder refuses the requested configuration:
 * <ol>
 *     <li>first tries the default encoder with the caller's format, stepping {@code KEY_FRAME_RATE}
 *         through {@link FrameRatePlan#encoderRateHints(int)} when a frame rate is set;</li>
 *     <li>if the default encoder cannot be configured, uses a known-software AVC encoder
 *         ({@code OMX.google.*} / {@code c2.android.*}) from {@link MediaCodecList}, clamping the
 *         size and bitrate into its supported ranges.</li>
 * </ol>
 *
 * <p>The caller's {@link MediaFormat} is mutated in place to the actually-configured geometry,
 * {@code KEY_FRAME_RATE} and bitrate.
 */
final class AvcEncoderFactory {
    private AvcEncoderFactory() {}

    private static final String MIME = "video/avc";
    private static final String LOG_TAG = "AvcEncoderFactory";

    /**
     * Create, register {@code callback} on and configure (in {@code CONFIGURE_FLAG_ENCODE} mode) an
     * AVC encoder for the given {@code format}.
     *
     * <p>The encoder is <em>not</em> started.
     *
     * @param logTag  tag used for any fallback warning
     * @param format  encoder format (must contain at least WIDTH/HEIGHT). May contain
     *                {@code KEY_FRAME_RATE} — when present and the default encoder refuses it, it is
     *                stepped per {@link FrameRatePlan#encoderRateHints(int)} before resorting to a
     *                software encoder. It is updated in place to the frame rate actually configured,
     *                and to the size/bitrate if the software fallback had to change them.
     * @param callback MediaCodec async callback
     * @param handler  handler the callback is delivered on
     * @return a configured (not started) {@link MediaCodec}
     * @throws Exception if no encoder can be configured at all
     */
    static MediaCodec createConfigured(String logTag,
                                       MediaFormat format,
                                       MediaCodec.Callback callback,
                                       Handler handler) throws Exception {
        // Width and height must be present as integers; reading a missing key throws out of
        // createConfigured before any codec is made.
        int reqW = format.getInteger(MediaFormat.KEY_WIDTH);
        int reqH = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Stays 0 when the frame rate is missing or unreadable, which means a single default
        // attempt that never writes KEY_FRAME_RATE.
        int reqFps = 0;
        try {
            reqFps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception ignored) {}

        // Step the declared encoder frame rate through the hints when the default encoder refuses it.
        int[] fpsTries = reqFps > 0 ? FrameRatePlan.encoderRateHints(reqFps) : new int[]{0};
        Exception lastError = null;
        // Each hint is written into format before its attempt, so after a success format holds the
        // hint that worked; hints are tried in the order FrameRatePlan.encoderRateHints returns
        // them.
        for (int fps : fpsTries) {
            MediaCodec encoder = null;
            try {
                if (fps > 0) {
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                }
                encoder = MediaCodec.createEncoderByType(MIME);
                encoder.setCallback(callback, handler);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // Warns only when a real requested rate was replaced by a different hint; for
                // example, a request of 60 accepted at hint 30 logs that 60 fps was refused and 30
                // fps declared.
                if (fps != reqFps && fps > 0 && reqFps > 0) {
                    Logger.warning(logTag,
                            "Encoder refused " + reqFps + " fps, declared " + fps + " fps instead");
                }
                return encoder;
            } catch (Exception e) {
                lastError = e;
                // Releases the rejected codec before the next attempt so failed configurations do
                // not keep codec instances allocated; a failure while releasing is ignored so it
                // cannot replace lastError.
                if (encoder != null) {
                    try { encoder.release(); } catch (Exception re) { /* ignore */ }
                }
            }
        }
        // Restore full rate before software fallback.
        if (reqFps > 0) {
            // After every hint failed, format still holds the last hint tried, so the requested
            // rate is written back before the software encoder sees the format.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, reqFps);
        }

        // Default encoder rejected every attempt — fall back to a software AVC encoder, clamping
        // the size to what its VideoCapabilities support.
        Logger.warning(logTag, "Default AVC encoder rejected " + reqW + "x" + reqH
                + " (" + (lastError != null ? lastError.getMessage() : "?") + "); falling back to a software encoder");
        // Null means no codec with either software prefix supports video/avc, and the method then
        // ends with IllegalStateException.
        MediaCodecInfo sw = findSoftwareAvcEncoder();
        if (sw == null) {
            throw new IllegalStateException("No software AVC encoder available for " + reqW + "x" + reqH);
        }
        MediaCodecInfo.VideoCapabilities vc = sw.getCapabilitiesForType(MIME).getVideoCapabilities();
        int[] adj = clampSize(vc, reqW, reqH);
        int w = adj[0], h = adj[1];
        // Only a changed size is written back and logged. For example, a 1921-wide request with
        // width alignment 16 becomes 1936 if that width is within the supported range.
        if (w != reqW || h != reqH) {
            Logger.warning(logTag, "Software encoder " + sw.getName() + " cannot do " + reqW + "x" + reqH
                    + "; using " + w + "x" + h);
            format.setInteger(MediaFormat.KEY_WIDTH, w);
            format.setInteger(MediaFormat.KEY_HEIGHT, h);
        }
        // Clamp the requested bitrate into the software encoder's supported range so configure()
        // doesn't throw on it.
        clampBitrate(logTag, vc, format);
        // Unlike the default stage, this is a single attempt by exact codec name; if creation or
        // configure throws here, the exception reaches the caller.
        MediaCodec encoder = MediaCodec.createByCodecName(sw.getName());
        try {
            encoder.setCallback(callback, handler);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            try { encoder.release(); } catch (Exception re) { /* ignore */ }
            throw e;
        }
        Logger.info(logTag, "Using software AVC encoder " + sw.getName() + " for " + w + "x" + h);
        return encoder;
    }

    /** Find a known-software AVC encoder (OMX.google.* / c2.android.*) that supports AVC. */
    private static MediaCodecInfo findSoftwareAvcEncoder() {
        // Walks MediaCodecList.ALL_CODECS in list order and returns the first match, so when both
        // an OMX and a c2 software encoder exist, whichever the list puts first is chosen.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            // Lower-casing lets the prefix test match any capitalization; the MIME comparison
            // below is case-insensitive as well.
            String name = info.getName().toLowerCase();
            if (!name.startsWith("omx.google.") && !name.startsWith("c2.android.")) continue;
            for (String t : info.getSupportedTypes()) {
                if (t.equalsIgnoreCase(MIME)) return info;
            }
        }
        return null;
    }

    /**
     * Clamp a requested size to a size the codec supports: the width first, then the height within
     * the range supported for that width.
     */
    private static int[] clampSize(MediaCodecInfo.VideoCapabilities vc, int w, int h) {
        Range<Integer> wRange = vc.getSupportedWidths();
        int cw = alignClamp(w, wRange.getLower(), wRange.getUpper(), vc.getWidthAlignment());
        // The height range is queried for the already clamped width because supported heights can
        // depend on the width; clamping the height independently could produce a pair the codec
        // rejects.
        Range<Integer> hRange = vc.getSupportedHeightsFor(cw);
        int ch = alignClamp(h, hRange.getLower(),
                hRange.getUpper(), vc.getHeightAlignment());
        return new int[]{cw, ch};
    }

    /**
     * Clamps into [lower, upper] and rounds up to a multiple of align; if that overshoots, upper
     * is rounded down to a multiple instead. Example: value 5000, range 2..4095, align 16 clamps
     * to 4095, rounds up to 4096, exceeds 4095, and so returns 255*16 = 4080.
     */
    private static int alignClamp(int value, int lower, int upper, int align) {
        int v = Math.max(lower, Math.min(value, upper));
        // Example: 1921 with align 16 leaves remainder 1, so (120 + 1) * 16 = 1936; an alignment
        // of 1 or less skips rounding.
        if (align > 1 && v % align != 0) v = (v / align + 1) * align; // align up
        if (v > upper) v = (upper / align) * align;                   // keep within range after align
        // If rounding down fell below lower, lower is returned as it is, even when it is not a
        // multiple of align.
        if (v < lower) v = lower;
        return v;
    }

    /** Clamp KEY_BIT_RATE into the codec's supported range so configure() doesn't throw. */
    private static void clampBitrate(String logTag, MediaCodecInfo.VideoCapabilities vc, MediaFormat format) {
        // Without a bitrate key, nothing is clamped or written.
        if (!format.containsKey(MediaFormat.KEY_BIT_RATE)) return;
        Range<Integer> range = vc.getBitrateRange();
        int requested = format.getInteger(MediaFormat.KEY_BIT_RATE);
        // Example: a request of 20000000 against a range of 64000 to 12000000 becomes 12000000 and
        // is written back, so the caller's format shows the bitrate actually configured.
        int clamped = Math.max(range.getLower(), Math.min(requested, range.getUpper()));
        if (clamped != requested) {
            Logger.warning(logTag, "Clamping bitrate " + requested + " -> " + clamped + " for software encoder");
            format.setInteger(MediaFormat.KEY_BIT_RATE, clamped);
        }
    }

}
