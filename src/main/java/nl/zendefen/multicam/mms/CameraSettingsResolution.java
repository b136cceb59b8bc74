/*
 * Takes the configured size, frame rate and audio string plus the camera's capabilities and always
 * returns a usable result, collecting every deviation as text. Each of the three settings is
 * resolved independently and in a fixed order, so warnings and infos appear size first, then frame
 * rate, then audio. Instances are immutable once built: both message lists are wrapped read-only,
 * and the persisted audio string is derived from the resolved mode.
 */
package nl.zendefen.multicam.mms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nl.zendefen.multicam.workers.camera.AudioMode;
import nl.zendefen.multicam.workers.camera.FrameRatePlan;
import nl.zendefen.multicam.workers.camera.VideoSizeSelector;

/**
 * Resolves the video size, FPS and audio settings against what the camera actually
 * supports, without ever failing: any unsupported or malformed value falls back to a
 * supported choice and is reported as a warning or info message instead of an error.
 *
 * <ul>
 *   <li><b>Warnings</b> — the configured value could not be used exactly (unsupported
 *       video size / frame rate, unknown audio string) and a different choice is applied
 *       instead.</li>
 *   <li><b>Infos</b> — informational notices that are not problems (e.g. a legacy audio
 *       value was translated, a frame rate is decimated).</li>
 * </ul>
 */
public final class CameraSettingsResolution {

    /** Effective width (0 when the size setting fell back to the default). */
    public final int width;
    /** Effective height (0 when the size setting fell back to the default). */
    public final int height;
    /** {@code true} when the requested size was replaced by a different supported size. */
    public final boolean sizeAdjusted;
    /** FPS plan: native rate and average output rate. */
    public final FrameRatePlan fpsPlan;
    /** Resolved audio mode. */
    public final AudioMode audioMode;
    /** Canonical audio string to persist back. */
    public final String audioPersisted;
    /** Settings that were fixed/replaced — the configuration was not usable as written. */
    public final List<String> warnings;
    /** Purely informational notices (not problems). */
    public final List<String> infos;

    /**
     * Private so that every instance comes from resolve with already validated values.
     */
    private CameraSettingsResolution(int width, int height, boolean sizeAdjusted, FrameRatePlan fpsPlan,
                                     AudioMode audioMode, List<String> warnings, List<String> infos) {
        this.width = width;
        this.height = height;
        this.sizeAdjusted = sizeAdjusted;
        this.fpsPlan = fpsPlan;
        this.audioMode = audioMode;
        // Derived from the resolved mode rather than the input string, so a legacy or unknown
        // input is written back in canonical form.
        this.audioPersisted = AudioModeMapping.toPersisted(audioMode);
        // resolve keeps no other reference to these lists, so the read-only wrappers make the
        // result effectively immutable.
        this.warnings = Collections.unmodifiableList(warnings);
        this.infos = Collections.unmodifiableList(infos);
    }

    /**
     * @param requestedWidth  the configured video width
     * @param requestedHeight the configured video height
     * @param requestedFps    the configured frame rate
     * @param audioValue      the persisted audio mode string
     * @param supportedSizes  the camera's supported video sizes
     * @param fpsChoices      the camera's distinct supported video rates
     * @param audioAllowed    {@code false} for formats that cannot carry audio
     */
    public static CameraSettingsResolution resolve(int requestedWidth,
                                                   int requestedHeight,
                                                   int requestedFps,
                                                   String audioValue,
                                                   List<int[]> supportedSizes,
                                                   List<Integer> fpsChoices,
                                                   boolean audioAllowed) {
        // Both lists start empty; an empty result means every setting was used as configured.
        List<String> warnings = new ArrayList<>();
        List<String> infos = new ArrayList<>();

        // 1) Video size: the exact size or a supported replacement; none at all keeps the default.
        VideoSizeSelector.Choice sizeChoice =
                VideoSizeSelector.choose(requestedWidth, requestedHeight, supportedSizes);
        // Zero width and height mean no size was chosen, so the camera default is kept.
        int width = 0;
        int height = 0;
        boolean sizeAdjusted = false;
        if (sizeChoice != null) {
            width = sizeChoice.width;
            height = sizeChoice.height;
            // Example: a requested 1920x1080 that the camera lacks, replaced by 1280x720, produces
            // "Video size 1920x1080 is not supported by this camera, using 1280x720 (same aspect
            // ratio)" when the selector reports the same aspect ratio.
            if (!sizeChoice.exact) {
                warnings.add(String.format(Locale.US,
                        "Video size %dx%d is not supported by this camera, using %dx%d%s",
                        requestedWidth, requestedHeight, width, height,
                        sizeChoice.sameAspect ? " (same aspect ratio)" : ""));
                sizeAdjusted = true;
            }
        } else if (supportedSizes != null && !supportedSizes.isEmpty()) {
            warnings.add(String.format(Locale.US,
                    "Invalid video size %dx%d, keeping the camera default",
                    requestedWidth, requestedHeight));
        }

        // 2) FPS setting -> frame rate plan; an unsupported rate falls back with a warning,
        //    decimation is reported as info.
        FrameRatePlan fpsPlan = FrameRatePlan.create(requestedFps, fpsChoices);
        // The decimated case is tested after this one, so an adjusted plan that is also decimated
        // is reported as an info, not a warning.
        if (fpsPlan.adjusted && !fpsPlan.decimated) {
            warnings.add(String.format(Locale.US,
                    "Frame rate %d fps is not supported by this camera, using %d fps",
                    requestedFps, fpsPlan.outputFps));
        } else if (fpsPlan.decimated) {
            infos.add("Frame rate " + fpsPlan.describe());
        }

        // 3) Audio mode: known value -> normalized/translated, legacy MIC -> info, garbage -> warning.
        if (audioValue != null && !audioValue.trim().isEmpty() && !AudioModeMapping.isKnown(audioValue)) {
            warnings.add("Unknown audio mode '" + audioValue.trim() + "', using OFF");
        }
        // This runs independently of the unknown-value check above, so the info is added whenever
        // the mapping classifies the raw value as legacy MIC.
        if (AudioModeMapping.isLegacyMic(audioValue)) {
            infos.add("Legacy audio value 'MIC' from an older version is treated as OFF; set audio mode MONO to record audio");
        }
        AudioMode resolvedAudio = AudioModeMapping.fromPersisted(audioValue);
        // Only a warning is added; resolvedAudio itself is not changed, so audioMode and
        // audioPersisted still carry MIC when the format forbids audio.
        if (resolvedAudio == AudioMode.MIC && !audioAllowed) {
            warnings.add("Audio is not supported in the GoPro-MP4 format, recording without audio");
        }

        return new CameraSettingsResolution(width, height, sizeAdjusted, fpsPlan, resolvedAudio, warnings, infos);
    }

    /** Plain-text summary of findings for notifications/logs, or empty. */
    public String summary() {
        // Warnings come before infos in the joined text; with both lists empty the result is the
        // empty string.
        List<String> all = new ArrayList<>(warnings);
        all.addAll(infos);
        return String.join("; ", all);
    }
}
