/*
 * Converts between the AudioMode enum and its persisted string, and resolves choices made in the
 * Settings dialog. Only MIC and the "MONO" token map to each other; every other mode is written as
 * "OFF" and every other string is read as DISABLED.
 */
package nl.zendefen.multicam.mms;

import nl.zendefen.multicam.workers.camera.AudioMode;

/**
 * Tiny boundary helper that maps the canonical {@link AudioMode} ↔ persisted
 * {@code audio_mode} string on {@link CameraMmsConfig}. The persisted form is
 * a string-typed field; the in-memory form is the typed enum.
 * <p>
 * Mapping:
 * <ul>
 *   <li>{@code MONO}   ↔ {@link AudioMode#MIC}</li>
 *   <li>{@code OFF} and any other value → {@link AudioMode#DISABLED} on read</li>
 * </ul>
 */
public final class AudioModeMapping
{
    /** Persisted value strings — public so the settings dropdown can populate them. */
    public static final String[] VALUES = { "OFF", "MONO" };

    private AudioModeMapping() { /* utility class */ }

    public static String toPersisted(AudioMode mode)
    {
        // Any other mode, null included, is written as "OFF".
        if (mode == AudioMode.MIC) return "MONO";
        return "OFF";
    }

    public static AudioMode fromPersisted(String value)
    {
        if (value == null) return AudioMode.DISABLED;
        String trimmed = value.trim();
        // The match ignores case and surrounding spaces, so " mono " gives MIC. The legacy "MIC"
        // token reads as DISABLED here, and isLegacyMic lets callers detect it.
        if (trimmed.equalsIgnoreCase("MONO")) return AudioMode.MIC;
        return AudioMode.DISABLED; // OFF and anything else
    }

    /**
     * {@code true} iff {@code value} is the legacy {@code "MIC"} token
     * (after trim + case-insensitive match).
     */
    public static boolean isLegacyMic(String value)
    {
        return value != null && value.trim().equalsIgnoreCase("MIC");
    }

    /**
     * {@code true} iff {@code value} is one of the recognised persisted
     * tokens (after trim + case-insensitive match). Use this to guard
     * {@link #fromPersisted(String)} from corrupt or future values.
     */
    public static boolean isKnown(String value)
    {
        if (value == null) return false;
        String trimmed = value.trim();
        // Also accepts "MIC" and "DISABLED", although VALUES lists only "OFF" and "MONO".
        return trimmed.equalsIgnoreCase("MONO")
                || trimmed.equalsIgnoreCase("MIC")
                || trimmed.equalsIgnoreCase("OFF")
                || trimmed.equalsIgnoreCase("DISABLED");
    }

    /**
     * Resolve the {@link AudioMode} corresponding to a Settings dialog
     * choice. Match the choice against {@link AudioMode#getDisplayName()}
     * first, fall back to the persisted form, and finally to
     * {@code current} on unrecognised input.
     *
     * @param choice the selected value; may be {@code null}.
     * @param current the value returned on {@code null} or unrecognised input.
     */
    public static AudioMode fromDialogChoice(String choice, AudioMode current)
    {
        if (choice == null) return current;
        String trimmed = choice.trim();
        for (AudioMode m : AudioMode.values())
        {
            // Display names are compared exactly after trimming, with case significant.
            if (m.getDisplayName().equals(trimmed)) return m;
        }
        // Example: "mic", if it matches no display name, is a known token, and fromPersisted then
        // returns DISABLED; "xyz" is unknown, so current is returned.
        if (isKnown(trimmed)) return fromPersisted(trimmed);
        return current;
    }
}
