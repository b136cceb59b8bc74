/*
 * Holds one camera worker's persisted settings and resolves its string fields into typed values.
 * Output format and audio mode are stored as raw strings and are mapped only when
 * resolveOutputFormat or resolveAudioMode is called. Rotation override and focus mode are
 * normalized both when set and when read. The two-argument constructor also derives the MMS worker
 * id and display name from the camera id and direction.
 */
package nl.zendefen.multicam.mms;

import nl.zendefen.mms.workers.RecordingWorkerConfig;
import nl.zendefen.multicam.workers.camera.AudioMode;
import nl.zendefen.multicam.workers.camera.CameraEngine;
import nl.zendefen.multicam.workers.camera.FocusMath;
import nl.zendefen.multicam.workers.camera.RotationMath;

/**
 * Persisted camera MMS worker configuration.
 * <ul>
 *   <li>{@code gpsSource}     — free-form source identifier; default {@code "none"}.</li>
 *   <li>{@code outputFormat}  — persisted form of {@link CameraEngine.VideoOutputFormat},
 *                                mapped on read via {@link OutputFormatMapping}.</li>
 *   <li>{@code audioMode}     — persisted form of {@link AudioMode}, mapped
 *                                on read via {@link AudioModeMapping}.</li>
 * </ul>
 */
public class CameraMmsConfig extends RecordingWorkerConfig
{
    // ── Identification ──────────────────────────────────────────────
    private String cameraId;
    private String direction;

    // ── Configuration ───────────────────────────────────────────────
    private boolean enabled = false;

    /**
     * No range is enforced for this value anywhere in this class.
     */
    private int targetFrameRate = 30;

    /** Camera capture resolution in pixels. */
    private int videoWidth = 1280;
    private int videoHeight = 720;

    private String outputFormat = "MP4";

    private String gpsSource = "none";

    /**
     * Stored as written; an unknown value becomes DISABLED only when resolveAudioMode runs.
     */
    private String audioMode = "OFF";

    /** Rotation handling, normalized via {@link RotationMath}. Default "auto". */
    private String rotationOverride = "auto";

    /** Focus mode, normalized via {@link FocusMath}. Default "continuous". */
    private String focusMode = "continuous";

    // ── Construction ────────────────────────────────────────────────

    /** No-arg constructor. */
    public CameraMmsConfig()
    {
    }

    /** Construct fully-initialised config for the supplied camera-id / direction. */
    public CameraMmsConfig(String cameraId, String direction)
    {
        // Worker id and display name are derived from camera id and direction.
        this();
        this.cameraId = cameraId;
        this.direction = direction;
        // Example: camera id "0" and direction "Front" give "camera0front". A null camera id or
        // direction throws a NullPointerException here.
        String workerId = "camera" + cameraId.toLowerCase() + direction.toLowerCase();
        this.setMMSWorkerId(workerId);
        this.setMMSDisplayName(workerId);
    }

    // ── Enum resolution accessors (mapping helpers) ──────────────────

    public CameraEngine.VideoOutputFormat resolveOutputFormat()
    {
        // The raw value is mapped on every call, and OutputFormatMapping decides what an unknown
        // string becomes.
        return OutputFormatMapping.fromPersisted(outputFormat);
    }

    public AudioMode resolveAudioMode()
    {
        // A null or unrecognised stored string resolves to DISABLED.
        return AudioModeMapping.fromPersisted(audioMode);
    }

    /** Resolve the persisted rotation override (normalized). */
    public String getRotationOverride()
    {
        // Normalizing on read as well covers a value that was stored without going through the
        // setter.
        return RotationMath.normalizeOverride(rotationOverride);
    }

    /** Set the persisted rotation override (normalized). */
    public void setRotationOverride(String override)
    {
        this.rotationOverride = RotationMath.normalizeOverride(override);
    }

    /** Resolve the persisted focus mode (normalized). */
    public String getFocusMode()
    {
        // Normalized on read for the same reason as the rotation override.
        return FocusMath.normalizeMode(focusMode);
    }

    /** Set the persisted focus mode (normalized). */
    public void setFocusMode(String mode)
    {
        this.focusMode = FocusMath.normalizeMode(mode);
    }

    // ── Plain accessors / mutators ──────────────────────────────────

    /** Persisted audio mode string before resolution. */
    public String getAudioMode()
    {
        return audioMode;
    }

    public String getCameraId()
    {
        return cameraId;
    }

    public String getDirection()
    {
        return direction;
    }

    /** Source identifier string before resolution. */
    public String getGpsSource()
    {
        return gpsSource;
    }

    public String getOutputFormat()
    {
        return outputFormat;
    }

    public int getTargetFrameRate()
    {
        return targetFrameRate;
    }

    /** Target capture height in px (default 720). */
    public int getVideoHeight()
    {
        return videoHeight;
    }

    /** Target capture width in px (default 1280). */
    public int getVideoWidth()
    {
        return videoWidth;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setAudioMode(String audioMode)
    {
        // No validation is done here; the raw string is kept and is also what getAudioMode
        // returns.
        this.audioMode = audioMode;
    }

    public void setCameraId(String cameraId)
    {
        this.cameraId = cameraId;
    }

    public void setDirection(String direction)
    {
        this.direction = direction;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setGpsSource(String gpsSource)
    {
        this.gpsSource = gpsSource;
    }

    public void setOutputFormat(String outputFormat)
    {
        // Stored raw, like the audio mode, and mapped only by resolveOutputFormat.
        this.outputFormat = outputFormat;
    }

    public void setTargetFrameRate(int targetFrameRate)
    {
        // Any value is accepted, including zero or negative values.
        this.targetFrameRate = targetFrameRate;
    }

    /** Set target capture height in px. */
    public void setVideoHeight(int videoHeight)
    {
        // No bounds are checked; the value is stored as given.
        this.videoHeight = videoHeight;
    }

    /** Set target capture width in px. */
    public void setVideoWidth(int videoWidth)
    {
        // No bounds are checked; the value is stored as given.
        this.videoWidth = videoWidth;
    }
}
