/*
 * Holds at most one pending manifest, set when a start signal arrives, and one current manifest,
 * promoted when recording actually starts. All access is synchronized on this instance. The normal
 * order is setPending, then promote, then clearIf. startFailed handles a start that throws before
 * or after promotion.
 */
package nl.zendefen.multicam.mms;

/**
 * Thread-safe lifecycle for timing manifests. Separating the pending
 * signal timestamps from the started manifest prevents a newer startRecording
 * from overwriting timestamps owned by an older session that is still stopping.
 */
public final class WorkerTimingLifecycle {

    private WorkerTimingManifest pending;
    private WorkerTimingManifest current;

    public synchronized void setPending(WorkerTimingManifest manifest) {
        pending = manifest;
    }

    public synchronized WorkerTimingManifest promote() {
        // Without a pending manifest the current one is left untouched and null is returned.
        if (pending == null) return null;
        current = pending;
        pending = null;
        // The promoted manifest is published as starting while still under the lock.
        current.publishStarting();
        return current;
    }

    public synchronized WorkerTimingManifest current() {
        return current;
    }

    public synchronized void clearIf(WorkerTimingManifest manifest) {
        // Clears only by identity, so a stop for an older session cannot drop a newer session's
        // manifest.
        if (manifest != null && current == manifest) current = null;
    }

    public synchronized void startFailed(WorkerTimingManifest manifest, Throwable failure) {
        if (manifest == null) return;
        // A manifest that was already promoted is marked failed in place. A still-pending one is
        // discarded, and it is published and marked failed only when no other session is current
        // or the current one has reached its final state. A manifest that is neither pending nor
        // current is ignored.
        if (manifest == current) {
            manifest.markStartFailed(failure);
        } else if (manifest == pending) {
            pending = null;
            if (current == null || current.isFinalState()) {
                manifest.publishStarting();
                manifest.markStartFailed(failure);
            }
        }
    }
}
