/*
 * Keeps one layout Decision per recording key in an access-ordered map capped at 32 entries, plus
 * a per-key record of who claimed the bare file name. latch computes a decision once through a
 * Source and evicts the least recently used keys together with their claims. claimBareName grants
 * the unprefixed name to the first caller that holds the currently latched decision. release
 * removes a key only when the caller's decision instance is still the latched one, so a release
 * from an earlier recording cannot drop a newer decision stored under the same key. Every public
 * method locks the latch instance.
 */
package nl.zendefen.multicam.mms;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-recording latch for the session folder layout: every worker of one recording gets
 * the same flat vs per-worker decision.
 *
 * <p>The key carries the session label AND the MMS timestamp (SessionWorkerRegistry.keyOf),
 * plus an optional collision key, so the same labels in a new recording form a NEW identity
 * and never reuse a decision latched for a previous one.
 *
 * <p>Beside the decision, the latch records per recording which name claimed the bare
 * (unprefixed) file name; only that name may use it.
 *
 * <p>Thread-safe and bounded: the least recently used entries are discarded once more
 * than {@link #MAX_SESSIONS} are held.
 */
public final class SessionFolderLatch {

    /**
     * Example: latching a 33rd key evicts the least recently used key and its bare-name claim.
     */
    private static final int MAX_SESSIONS = 32;

    /** The flat/per-worker verdict for one recording. */
    public static final class Decision {

        public final boolean flat;
        /** The folder leaf this recording writes into. */
        public final String leaf;
        /** Camera worker count used when deciding on file-name prefixes. */
        public final int cameras;
        /** GPS worker count used when deciding on file-name prefixes. */
        public final int gps;

        /**
         * A Decision never changes after construction, so every worker holding the same instance
         * sees the same layout and counts.
         */
        public Decision(boolean flat, String leaf, int cameras, int gps) {
            this.flat = flat;
            this.leaf = leaf;
            this.cameras = cameras;
            this.gps = gps;
        }

        /** The recording-scoped file prefix for a camera worker. */
        public String cameraPrefix(String workerId) {
            // The camera count decides the prefix, so camera and GPS workers can get different
            // prefix behaviour within one recording.
            return SessionFolderLayout.filePrefix(flat, cameras, workerId);
        }

        /** The recording-scoped file prefix for a GPS worker. */
        public String gpsPrefix(String workerId) {
            return SessionFolderLayout.filePrefix(flat, gps, workerId);
        }
    }

    // LinkedHashMap access order: eviction discards the least-recently-USED recording
    // (get() refreshes too).
    private final Map<String, Decision> decisions =
            new LinkedHashMap<>(16, 0.75f, true);

    /** The name holding the bare file name, per recording key. */
    private final Map<String, String> bareClaims = new HashMap<>();

    /** The composed cache key: one decision per exact recording identity and collision group. */
    public static String keyOf(String sessionLabel, String mmsTimestamp, String collisionKey) {
        // Example: collisionKey "x" gives the base key + "|#|x", while null or "" gives the base
        // key alone.
        String base = SessionWorkerRegistry.keyOf(sessionLabel, mmsTimestamp);
        // Distinct collision groups get their own key; an empty collisionKey keeps the plain
        // recording key.
        return collisionKey == null || collisionKey.isEmpty() ? base : base + "|#|" + collisionKey;
    }

    /**
     * Supplies a decision only when a key is absent; it runs under the latch's lock, so concurrent
     * first calls for one key all receive the single decision it returns.
     */
    public interface Source {

        /** Called once per latched identity, under the latch's lock. */
        Decision decide();
    }

    /**
     * Latches (first call for the key) or returns the recording's decision. Evicting an
     * entry also drops its bare-name claim.
     */
    public synchronized Decision latch(String key, Source source) {
        // With access order, this get also refreshes the key's recency on a hit.
        Decision decision = decisions.get(key);
        if (decision == null) {
            decision = source.decide();
            decisions.put(key, decision);
            // The key set iterates from least to most recently used, so the first key is the one
            // evicted.
            while (decisions.size() > MAX_SESSIONS) {
                Iterator<String> eldest = decisions.keySet().iterator();
                String evicted = eldest.next();
                eldest.remove();
                // Once its claim is dropped with the entry, claimBareName fails for that key until
                // it is latched again.
                bareClaims.remove(evicted);
            }
        }
        return decision;
    }

    /**
     * Claims the bare file name of a latched recording for {@code name}. The first claimant
     * wins; later calls succeed only with the same name. Fails when the name is empty or
     * {@code decision} is not the one currently latched for {@code key}.
     */
    public synchronized boolean claimBareName(String key, Decision decision, String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // Compares by identity, so a decision from an evicted, or released and re-latched, entry
        // is rejected. This get also refreshes recency.
        if (decision == null || decisions.get(key) != decision) {
            return false;
        }
        String claimed = bareClaims.get(key);
        if (claimed == null) {
            bareClaims.put(key, name);
            return true;
        }
        // Example: after "camA" claims the name, "camA" gets true again and "camB" gets false.
        return claimed.equals(name);
    }

    /** Releases the recording's decision and claim, only if {@code decision} is still the latched one. */
    public synchronized void release(String key, Decision decision) {
        // A null decision or a different latched instance leaves the entry alone, so repeated
        // releases of the same run do nothing after the first.
        if (decision != null && decisions.get(key) == decision) {
            decisions.remove(key);
            bareClaims.remove(key);
        }
    }

    /** Test/diagnostic accessor. */
    synchronized int size() {
        // Counts latched decisions only, not bare-name claims.
        return decisions.size();
    }
}
