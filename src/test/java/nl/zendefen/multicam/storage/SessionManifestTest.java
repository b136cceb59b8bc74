/*
 * A session's folder is created under the recordings root and its manifest written there as JSON
 * with the coordinator's keys; fields not known yet (stop time, end battery) are left out.
 */
package nl.zendefen.multicam.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionManifestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sessionFolderAndManifestAreWritten() throws Exception {
        File root = tmp.newFolder("MMSdata");
        // folderNameFor turns the label into a folder name, and the constructor creates that
        // folder under root, as the next assert checks.
        SessionStorage storage = new SessionStorage(root.getAbsolutePath(), SessionStorage.folderNameFor("run 1"));
        assertTrue(storage.getSessionFolder().isDirectory());
        // The space in "run 1" survives, and the manifest sits directly in the session folder as
        // session_manifest.json.
        assertEquals(new File(root, "run 1/session_manifest.json"), storage.getSessionManifestFile());

        ManifestWriter.SessionManifest m = new ManifestWriter.SessionManifest();
        m.session_label = "run 1";
        m.session_status = "paused";
        m.orchestration_start_time_ms = 1000L;
        m.battery_percentage_start = 80;
        // The pause event gets only a pause time; its resume time is never set.
        ManifestWriter.SessionPauseEvent pause = new ManifestWriter.SessionPauseEvent();
        pause.pause_system_ms = 2000L;
        m.pause_events = java.util.List.of(pause);
        ManifestWriter.WorkerSummary w = new ManifestWriter.WorkerSummary();
        w.worker_id = "camera0back";
        w.status = "recording";
        m.workers.add(w);
        ManifestWriter.writeSessionManifest(storage.getSessionManifestFile(), m);

        JsonObject json = JsonParser.parseString(new String(
                Files.readAllBytes(storage.getSessionManifestFile().toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("paused", json.get("session_status").getAsString());
        assertEquals(80, json.get("battery_percentage_start").getAsInt());
        // The unset resume time is written as 0, while the unset stop time and end battery checked
        // below are left out of the JSON entirely.
        assertEquals(0, json.getAsJsonArray("pause_events").get(0).getAsJsonObject().get("resume_system_ms").getAsLong());
        assertEquals("camera0back", json.getAsJsonArray("workers").get(0).getAsJsonObject().get("worker_id").getAsString());
        assertFalse(json.has("orchestration_stop_utc"));
        assertFalse(json.has("battery_percentage_end"));
        // storage_fallback is absent too, because it was never set on m.
        assertFalse(json.has("storage_fallback"));
    }

    @Test
    public void folderNamesAreSafeLeaves() {
        // Each of '/', ':' and '\' becomes '_', so a label cannot add folder levels.
        assertEquals("a_b_c_d", SessionStorage.folderNameFor("a/b:c\\d"));
        // Digits, hyphens and underscores pass unchanged, so timestamp labels keep their form.
        assertEquals("2024-01-02_10-00-00", SessionStorage.folderNameFor("2024-01-02_10-00-00"));
        // ".." is replaced as a whole by "_", so the name never refers to the parent folder.
        assertEquals("_", SessionStorage.folderNameFor(".."));
    }
}
