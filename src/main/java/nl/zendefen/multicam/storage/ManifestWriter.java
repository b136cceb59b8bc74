/*
 * Writes the session manifest (session_manifest.json) as pretty-printed JSON: the session's
 * label, status, clocks, pauses, storage target and one summary per worker. The nested classes
 * are the manifest's JSON shape; their field names are the JSON keys, and null fields are left out.
 */
package nl.zendefen.multicam.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ManifestWriter {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ManifestWriter() {}

    public static void writeSessionManifest(File file, SessionManifest manifest) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(manifest, writer);
        }
    }

    public static class SessionManifest {
        public String session_label;
        public String session_status;
        public String mms_timestamp;
        public String mms_timestamp_utc;
        public String orchestration_start_utc;
        public long orchestration_start_time_ms;
        public long orchestration_start_monotonic_ns;
        public Long session_offset_ms;
        public int battery_percentage_start;
        public String charging_status_start;
        /** Set only in the final manifest. */
        public Integer battery_percentage_end;
        public String charging_status_end;
        public String orchestration_stop_utc;
        public Long orchestration_stop_time_ms;
        public Long orchestration_stop_monotonic_ns;
        public List<SessionPauseEvent> pause_events;
        public String storage_target;
        public String storage_expected;
        /** Set only when the configured storage was not available. */
        public Boolean storage_fallback;
        public final List<WorkerSummary> workers = new ArrayList<>();
    }

    /** One test pause; resume_system_ms stays 0 while the pause is open. */
    public static class SessionPauseEvent {
        public long pause_system_ms;
        public long pause_monotonic_ns;
        public String pause_utc;
        public long resume_system_ms;
        public long resume_monotonic_ns;
        public String resume_utc;
        public long duration_ms;
    }

    public static class WorkerSummary {
        public String worker_id;
        public String worker_type;
        public String hardware_id;
        public Long startup_delay_ms;
        public Long offset_ms_from_mms;
        public String error_message;
        public String status;
    }
}
