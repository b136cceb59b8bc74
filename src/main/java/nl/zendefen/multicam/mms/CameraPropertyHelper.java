/*
 * Builds the two persisted camera format settings as reflection-backed properties and puts them
 * into the caller's property map under their own ids. The output format property binds the
 * config's "outputFormat" field through OutputFormatAdapter. The GPS source property binds
 * "gpsSource" through GpsSourceAdapter, which gets two suppliers, so the candidate list and the
 * stored value are read each time the adapter asks rather than once at registration. Candidates
 * come from the running application instance, and the stored value is read back from whichever of
 * the two GPS-capable config types was passed in.
 */
package nl.zendefen.multicam.mms;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;
import nl.zendefen.mms.workers.RecordingWorkerConfig;
import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.mms.settings.GpsSourceAdapter;
import nl.zendefen.multicam.mms.settings.OutputFormatAdapter;

/**
 * Shared registration of the camera format settings.
 */
public final class CameraPropertyHelper {

    /** Selectable output format values. */
    public static final String[] OUTPUT_FORMAT_VALUES = OutputFormatMapping.VALUES;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private CameraPropertyHelper() {}

    /**
     * The GPS source candidates known to the running application, used as the choice list of the
     * "GPS Source" property. Empty when no application instance is available.
     */
    public static List<GpsSourceChoices.Candidate> currentGpsCandidates() {
        // The null check lets the supplier run safely before an application instance exists;
        // callers then get an empty immutable list.
        MultiCamApplication app = MultiCamApplication.getInstance();
        return app != null ? app.getGpsSourceCandidates() : Collections.emptyList();
    }

    /**
     * Only CameraMmsConfig and VirtualCameraConfig carry a GPS source; any other
     * RecordingWorkerConfig reads as an empty string.
     */
    private static String storedGpsSource(RecordingWorkerConfig config) {
        if (config instanceof CameraMmsConfig) {
            return ((CameraMmsConfig) config).getGpsSource();
        }
        if (config instanceof VirtualCameraConfig) {
            return ((VirtualCameraConfig) config).getGpsSource();
        }
        return "";
    }

    /**
     * Registers the persisted format settings on {@code config}: the output format and the
     * GPS source selector.
     */
    public static void registerCameraFormatProperties(Map<String, IProperty> props,
                                                      RecordingWorkerConfig config)
            throws NoSuchFieldException {
        // The field name string must name a field on the config's class; the NoSuchFieldException
        // this method declares is how a mismatch surfaces.
        ReflectionFieldProperty<String> outputFormat = new ReflectionFieldProperty<>(
                "camera_output_format", "Output Format",
                "Recording container format (MP4, MPEG-TS, GoProMP4)",
                new OutputFormatAdapter(), config, "outputFormat", true);
        // The map is keyed by the property's own id, so registering twice on the same map replaces
        // the earlier entry.
        props.put(outputFormat.getId(), outputFormat);

        // The lambda captures config, so the adapter always sees the current stored gpsSource
        // rather than the value at registration time.
        ReflectionFieldProperty<String> gpsSource = new ReflectionFieldProperty<>(
                "camera_gps_source", "GPS Source",
                "GPS source for the GoPro-MP4 telemetry track: none, internal, serial:<id> or "
                        + "tcp:<id> (MMS worker id). Unknown values are kept as they are.",
                new GpsSourceAdapter(CameraPropertyHelper::currentGpsCandidates,
                        () -> storedGpsSource(config)),
                config, "gpsSource", true);
        props.put(gpsSource.getId(), gpsSource);
    }
}
