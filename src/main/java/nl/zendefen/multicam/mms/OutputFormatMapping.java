/*
 * Converts between the video output format enum and its stored string form. Null or unrecognised
 * input falls back to MP4, or to a caller-supplied fallback for dialog choices. Both parsers walk
 * the same FORMATS table, so a new format has to be added to FORMATS and to the toPersisted switch
 * together.
 */
package nl.zendefen.multicam.mms;

import nl.zendefen.multicam.workers.camera.CameraEngine;

public final class OutputFormatMapping {
    private OutputFormatMapping() {}

    private static final CameraEngine.VideoOutputFormat[] FORMATS = {CameraEngine.VideoOutputFormat.MP4,
            CameraEngine.VideoOutputFormat.MPEG_TS, CameraEngine.VideoOutputFormat.GOPRO_MP4};

    /**
     * Holds the same strings toPersisted produces, in FORMATS order.
     */
    public static final String[] VALUES = {"MP4", "MPEG-TS", "GoProMP4"};

    public static String toPersisted(final CameraEngine.VideoOutputFormat format) {
        if (null == format) return "MP4";
        switch (format) {
            case MPEG_TS : return "MPEG-TS";
            case GOPRO_MP4: return "GoProMP4";
            case MP4:
            default: return "MP4";
        }
    }

    public static CameraEngine.VideoOutputFormat fromPersisted(final String value) {
        if (null == value) return CameraEngine.VideoOutputFormat.MP4;
        final String trimmed = value.trim();
        for (int i = 0; i < FORMATS.length; i++) {
            // Matching happens after trimming and ignores case, so " mpeg-ts " and "mpeg_ts" both
            // yield MPEG_TS.
            if (toPersisted(FORMATS[i]).equalsIgnoreCase(trimmed)) return FORMATS[i];
            // Also accept the enum name.
            if (FORMATS[i].name().equalsIgnoreCase(trimmed)) return FORMATS[i];
        }
        return CameraEngine.VideoOutputFormat.MP4;
    }

    public static CameraEngine.VideoOutputFormat fromDialogChoice(
            final String choice, final CameraEngine.VideoOutputFormat fallback) {
        if (null == choice) return fallback;
        final String trimmed = choice.trim();
        for (int i = 0; i < FORMATS.length; i++) {
            // The display name must match case exactly, unlike the persisted string and enum name
            // checks that follow.
            if (FORMATS[i].getDisplayName().equals(trimmed)) return FORMATS[i];
            if (toPersisted(FORMATS[i]).equalsIgnoreCase(trimmed)) return FORMATS[i];
            if (FORMATS[i].name().equalsIgnoreCase(trimmed)) return FORMATS[i];
        }
        return fallback;
    }
}
