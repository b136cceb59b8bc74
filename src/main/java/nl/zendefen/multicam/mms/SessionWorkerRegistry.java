/*
 * Keeps, per session label, the latest record reported by each worker id, for at most 32 labels,
 * and tells one registered listener the first time a label sees a running "starting" record.
 * publish writes under a single lock, and snapshot, release and trackedLabelCount read or clear
 * under that same lock. The listener is invoked after the lock is released, so a callback may call
 * back into the registry. A null label is stored as the empty label, so null and "" share one
 * entry.
 */
package nl.zendefen.multicam.mms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-local registry of the worker records published per session label.
 */
public final class SessionWorkerRegistry {
    /**
     * Called at most once per label while that label stays in the announced set, always with the
     * normalized label, which is never null.
     */
    public interface NewSessionListener {
        void onNewSession(String sessionFolderOrLabel);
    }

    /**
     * Every field is final, so the same instance can be handed to every snapshot caller; the boxed
     * Long fields may be null.
     */
    public static final class WorkerRecord {
        public final String workerId;
        public final String workerType;
        public final String hardwareId;
        public final Long startupDelayMs;
        public final Long offsetMsFromMms;
        public final String status;
        public final String errorMessage;
        public final boolean stopped;

        public WorkerRecord(
            String workerId,
            String workerType,
            String hardwareId,
            Long startupDelayMs,
            Long offsetMsFromMms,
            String status,
            String errorMessage,
            boolean stopped
        ) {
            this.workerId = workerId;
            this.workerType = workerType;
            this.hardwareId = hardwareId;
            this.startupDelayMs = startupDelayMs;
            this.offsetMsFromMms = offsetMsFromMms;
            this.status = status;
            this.errorMessage = errorMessage;
            this.stopped = stopped;
        }
    }

    /**
     * Applied separately to the stored labels and to the announced labels, with insertion order
     * deciding which label goes first.
     */
    private static final int MAX_LABELS = 32;
    private static final SessionWorkerRegistry INSTANCE = new SessionWorkerRegistry();

    public static final String STATUS_STARTING = "starting";
    public static final String STATUS_RECORDING = "recording";
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_ERROR = "error";

    private final Object lock = new Object();
    /**
     * Label to (worker id to record); LinkedHashMap keeps insertion order, so the first key is the
     * oldest label, and a re-published worker id keeps its original position within its label.
     */
    private final Map<String, Map<String, WorkerRecord>> byLabel = new LinkedHashMap<>();
    /**
     * Kept apart from byLabel, so a label dropped here by eviction is announced again on its next
     * starting record.
     */
    private final Set<String> announced = new LinkedHashSet<>();
    /**
     * Volatile so publish sees a listener set from another thread without taking the lock.
     */
    private volatile NewSessionListener newSessionListener;

    /**
     * Joins the two parts with "|#|", turning null into empty; keyOf("A", null) gives "A|#|".
     */
    public static String keyOf(String localAdaptationFolderNoDate, String result) {
        return (localAdaptationFolderNoDate == null ? "" : localAdaptationFolderNoDate) + "|#|" +
            (result == null ? "" : result);
    }

    private static String key(String folder) {
        return folder == null ? "" : folder;
    }

    public void publish(String folder, WorkerRecord record) {
        if (record == null || record.workerId == null) return;
        boolean firstPublishForSession = false;
        NewSessionListener listener;
        synchronized (lock) {
            Map<String, WorkerRecord> map = byLabel.get(key(folder));
            if (map == null) {
                map = new LinkedHashMap<>();
                // The new label is appended last, so the eviction below never removes it; adding a
                // 33rd label drops the first-inserted one.
                byLabel.put(key(folder), map);
                // evict the oldest labels
                while (byLabel.size() > MAX_LABELS) {
                    byLabel.remove(byLabel.keySet().iterator().next());
                }
            }
            // A later record for the same worker id replaces the earlier one.
            map.put(record.workerId, record);
            // Only a record that is not stopped and has status starting can trigger an
            // announcement; add returns true just the first time for a label.
            if (!record.stopped && STATUS_STARTING.equals(record.status)) {
                firstPublishForSession = announced.add(key(folder));
                while (announced.size() > MAX_LABELS) {
                    announced.remove(announced.iterator().next());
                }
            }
        }
        // Read once into a local so a concurrent setNewSessionListener cannot swap it between the
        // null check and the call.
        listener = newSessionListener;
        if (firstPublishForSession && listener != null) {
            listener.onNewSession(key(folder));
        }
    }

    /**
     * Returns a new list on each call, empty for an unknown label, so callers may change the list
     * without touching the registry.
     */
    public List<WorkerRecord> snapshot(String folder) {
        synchronized (lock) {
            Map<String, WorkerRecord> map = byLabel.get(key(folder));
            if (map == null) return new ArrayList<>();
            return new ArrayList<>(map.values());
        }
    }

    /**
     * Clears both the records and the announced mark, so a later starting record for the same
     * label announces again.
     */
    public void release(String folder) {
        synchronized (lock) {
            byLabel.remove(key(folder));
            announced.remove(key(folder));
        }
    }

    public int trackedLabelCount() {
        synchronized (lock) {
            return byLabel.size();
        }
    }

    public void setNewSessionListener(NewSessionListener listener) {
        newSessionListener = listener;
    }

    public static SessionWorkerRegistry getInstance() {
        return INSTANCE;
    }
}
