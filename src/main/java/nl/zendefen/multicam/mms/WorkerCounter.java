/*
 * Counts how many camera and GPS workers a session has from a list of kind/enabled entries, with
 * no Android dependency. Both totals are floored to 1, so callers never receive zero.
 */
package nl.zendefen.multicam.mms;

import java.util.List;

/**
 * Pure, Android-free counter for the number of camera workers and the
 * number of GPS workers in the current session.
 */
public final class WorkerCounter {

    private WorkerCounter() {}

    /**
     * Categories of worker sources for counting purposes.
     */
    public enum Kind { CAMERA, VIRTUAL_CAMERA, INTERNAL_GPS, SERIAL_GPS, TCP_GPS }

    /**
     * A single worker entry to be counted: type + enabled flag.
     */
    public static final class Entry {
        final Kind kind;
        final boolean enabled;
        public Entry(Kind kind, boolean enabled) {
            this.kind = kind;
            this.enabled = enabled;
        }
    }

    /**
     * Counts workers by category.
     *
     * <p>Enabled {@code CAMERA} and {@code VIRTUAL_CAMERA} entries are counted
     * as cameras. GPS source types are merged into a single GPS figure:
     * internal and TCP GPS entries count when enabled, serial GPS entries
     * always count.</p>
     *
     * @param entries  list of worker entries to count
     * @return int[2] where [0] = camera count, [1] = GPS count, each floored to 1
     */
    public static int[] count(List<Entry> entries) {
        int cams = 0;
        int gps = 0;
        // A null list throws. An empty list yields {1, 1}.
        for (Entry e : entries) {
            switch (e.kind) {
                case CAMERA:
                case VIRTUAL_CAMERA:
                    if (e.enabled) cams++;
                    break;
                // Serial GPS counts whatever its enabled flag says, unlike internal and TCP GPS.
                case SERIAL_GPS:
                    gps++;
                    break;
                case INTERNAL_GPS:
                case TCP_GPS:
                    if (e.enabled) gps++;
                    break;
            }
        }
        // Example: two enabled CAMERA entries, one disabled VIRTUAL_CAMERA and one disabled
        // SERIAL_GPS give cams=2 and gps=1, so the result is {2, 1}; with no enabled cameras at
        // all, cams would still be reported as 1.
        return new int[] { Math.max(cams, 1), Math.max(gps, 1) };
    }
}
