/*
 * Static, stateless helpers for a session manifest: deciding when the stopping phase is over and
 * turning the worker registry into per-worker summaries. evaluate returns ALL_STOPPED once every
 * record is stopped, TIMED_OUT when the stopping phase has reached its timeout, and WAIT
 * otherwise. buildWorkers merges the expected peers with the registry records into one list of
 * ManifestWriter.WorkerSummary that holds each worker id once, with a status derived from the
 * record and the timeout flag.
 */
package nl.zendefen.multicam.mms;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.zendefen.multicam.storage.ManifestWriter;

public final class SessionManifestSupport {

    public static final String SESSION_RECORDING = "recording";
    public static final String SESSION_PAUSED = "paused";
    public static final String SESSION_STOPPING = "stopping";
    public static final String SESSION_COMPLETED = "completed";

    public static final String STATUS_WORKER_STOPPED = "stopped";
    public static final String STATUS_NO_STOP_RECEIVED = "no_stop_received";
    public static final String STATUS_UNKNOWN = "unknown";

    public enum Decision {
        WAIT,
        ALL_STOPPED,
        TIMED_OUT
    }

    public static final class Peer {
        public final String id;
        public final String type;

        public Peer(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    private SessionManifestSupport() {
    }

    /**
     * All-stopped takes priority over the timeout, so 12000 ms elapsed against a 10000 ms timeout
     * still gives ALL_STOPPED when every worker has stopped. Elapsed time equal to the timeout
     * counts as timed out.
     */
    public static Decision evaluate(List<SessionWorkerRegistry.WorkerRecord> workers,
                                    long stoppingElapsedMs, long stoppingTimeoutMs) {
        if (allStopped(workers)) {
            return Decision.ALL_STOPPED;
        }
        return stoppingElapsedMs >= stoppingTimeoutMs ? Decision.TIMED_OUT : Decision.WAIT;
    }

    /**
     * A null or empty list counts as all stopped.
     */
    public static boolean allStopped(List<SessionWorkerRegistry.WorkerRecord> workers) {
        if (workers == null) {
            return true;
        }
        for (SessionWorkerRegistry.WorkerRecord w : workers) {
            if (!w.stopped) {
                return false;
            }
        }
        return true;
    }

    public static List<ManifestWriter.WorkerSummary> buildWorkers(
            List<Peer> expectedPeers,
            List<SessionWorkerRegistry.WorkerRecord> registry,
            boolean timedOut) {
        return buildWorkers(expectedPeers, registry, timedOut, null, null);
    }

    /**
     * Expected peers come first in their given order, followed by registry workers that are not
     * among them. The seen set drops repeated ids, and null peers or ids are skipped. A peer
     * without a record gets status unknown, except the caller's own id, which takes selfStatus
     * when that is given.
     */
    public static List<ManifestWriter.WorkerSummary> buildWorkers(
            List<Peer> expectedPeers,
            List<SessionWorkerRegistry.WorkerRecord> registry,
            boolean timedOut,
            String selfId,
            String selfStatus) {
        List<ManifestWriter.WorkerSummary> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        if (expectedPeers != null) {
            for (Peer peer : expectedPeers) {
                if (peer == null || peer.id == null || !seen.add(peer.id)) {
                    continue;
                }
                // A linear search per peer, so the cost grows with peers times records; the first
                // record with a matching id wins.
                SessionWorkerRegistry.WorkerRecord record = find(registry, peer.id);
                ManifestWriter.WorkerSummary ws = summarize(peer.id, peer.type, record, timedOut);
                if (record == null && selfId != null && selfId.equals(peer.id) && selfStatus != null) {
                    ws.status = selfStatus;
                }
                result.add(ws);
            }
        }

        if (registry != null) {
            for (SessionWorkerRegistry.WorkerRecord w : registry) {
                if (w.workerId == null || !seen.add(w.workerId)) {
                    continue;
                }
                result.add(summarize(w.workerId, w.workerType, w, timedOut));
            }
        }
        return result;
    }

    private static SessionWorkerRegistry.WorkerRecord find(
            List<SessionWorkerRegistry.WorkerRecord> registry, String id) {
        if (registry == null) {
            return null;
        }
        for (SessionWorkerRegistry.WorkerRecord w : registry) {
            if (id.equals(w.workerId)) {
                return w;
            }
        }
        return null;
    }

    private static ManifestWriter.WorkerSummary summarize(String workerId, String type,
                                                           SessionWorkerRegistry.WorkerRecord record,
                                                           boolean timedOut) {
        ManifestWriter.WorkerSummary ws = new ManifestWriter.WorkerSummary();
        ws.worker_id = workerId;
        // A type reported in the record overrides the expected peer's type.
        ws.worker_type = record != null && record.workerType != null ? record.workerType : type;
        if (record == null) {
            ws.status = STATUS_UNKNOWN;
            return ws;
        }
        ws.hardware_id = record.hardwareId;
        ws.startup_delay_ms = record.startupDelayMs;
        ws.offset_ms_from_mms = record.offsetMsFromMms;
        ws.error_message = record.errorMessage;
        ws.status = workerStatus(record, timedOut);
        return ws;
    }

    /**
     * After a timeout, a worker that never stopped is reported as no_stop_received and a stopped
     * one keeps its reported status. Without a timeout, "completed" becomes "stopped" and any
     * other status passes through, with null read as unknown. For example, a null status, stopped
     * false and timedOut true give no_stop_received.
     */
    static String workerStatus(SessionWorkerRegistry.WorkerRecord record, boolean timedOut) {
        String reported = record.status != null ? record.status : STATUS_UNKNOWN;
        if (timedOut) {
            return record.stopped ? reported : STATUS_NO_STOP_RECEIVED;
        }
        return SESSION_COMPLETED.equals(reported) ? STATUS_WORKER_STOPPED : reported;
    }

    /**
     * Maps a null status to unknown.
     */
    public static String selfStatus(String statusWhenFinalized) {
        return statusWhenFinalized != null ? statusWhenFinalized : STATUS_UNKNOWN;
    }
}
