/*
 * Builds the GUI choices for a recorder's GPS source and resolves a stored value to a GPS worker
 * at startup, both from the same candidate list. build always offers none, then at most one
 * internal entry, then every serial and TCP worker, and appends the stored value when it matches
 * no choice, using resolve to label it. resolve classifies the trimmed stored value as none,
 * internal, a prefixed id, a legacy bare kind or a bare worker id, and returns a Resolution with
 * the value to register, the registry key and a reason. The pick helpers map GUI labels back to
 * values and never erase the stored value.
 */
package nl.zendefen.multicam.mms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The "GPS Source" setting of a video recorder: builds the choice list from the GPS worker
 * candidates and resolves a stored value against them.
 *
 * <p>Stored-value format: {@code none} | {@code internal} | {@code serial:<id>} |
 * {@code tcp:<id>}, where {@code <id>} is the MMS worker id. Legacy values
 * {@code serial} / {@code tcp} resolve to the single worker of that kind when exactly one
 * exists.
 */
public final class GpsSourceChoices {

    public static final String NONE = "none";
    public static final String INTERNAL = "internal";
    public static final String SERIAL_PREFIX = "serial:";
    public static final String TCP_PREFIX = "tcp:";
    /** Fallback registry key of the internal GPS worker when no internal candidate is known. */
    public static final String DEFAULT_INTERNAL_KEY = "internalgps";

    /** En dash separator in choice labels. */
    private static final String DASH = " \u2013 ";

    /** Kind of a GPS worker candidate. */
    public enum Kind { INTERNAL, SERIAL, TCP }

    /** One known GPS worker. */
    public static final class Candidate {
        public final Kind kind;
        /** The MMS worker id. */
        public final String workerId;
        /** Enabled flag of the worker. */
        public final boolean enabled;

        public Candidate(Kind kind, String workerId, boolean enabled) {
            this.kind = kind;
            this.workerId = workerId;
            this.enabled = enabled;
        }
    }

    /** One choice: the persisted {@code value} shown under a human {@code label}. */
    public static final class Choice {
        public final String value;
        public final String label;

        Choice(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    private GpsSourceChoices() {
    }

    /**
     * Builds the choice list for the "GPS Source" setting: none, an internal entry when an
     * enabled internal GPS candidate exists, one entry per serial/TCP candidate, and — if
     * the stored value matches no choice — an extra entry so it is never lost.
     *
     * @param candidates the worker candidates (null = none)
     * @param stored     the persisted value; may be empty
     */
    public static List<Choice> build(List<Candidate> candidates, String stored) {
        // A null candidate list is treated as empty, so build still returns at least the none
        // choice.
        List<Candidate> all = candidates != null ? candidates : Collections.<Candidate>emptyList();
        List<Choice> out = new ArrayList<>();
        // None is always the first choice, whatever the candidates are.
        out.add(new Choice(NONE, "None"));
        for (Candidate c : all) {
            // Only an enabled internal worker adds an entry, and only one; serial and TCP workers
            // are listed even when disabled.
            if (c.kind == Kind.INTERNAL && c.enabled) {
                out.add(new Choice(INTERNAL, "Internal GPS"));
                break;
            }
        }
        for (Candidate c : all) {
            if (c.kind == Kind.SERIAL) {
                // Disabled serial and TCP workers stay selectable but get a " (disabled)" suffix
                // in their label.
                String disabled = c.enabled ? "" : " (disabled)";
                out.add(new Choice(SERIAL_PREFIX + c.workerId, "Serial GPS" + DASH + c.workerId + disabled));
            }
        }
        for (Candidate c : all) {
            if (c.kind == Kind.TCP) {
                String disabled = c.enabled ? "" : " (disabled)";
                out.add(new Choice(TCP_PREFIX + c.workerId, "TCP GPS" + DASH + c.workerId + disabled));
            }
        }
        // Example: stored "serial" with a single enabled serial worker "gps1" matches no value, so
        // resolve returns LEGACY_RESOLVED and the extra choice is labelled "serial (legacy,
        // resolves to serial:gps1)".
        String storedValue = stored != null ? stored.trim() : "";
        if (!storedValue.isEmpty() && !containsValue(out, storedValue)) {
            Resolution r = resolve(storedValue, all);
            String note = r.status == Status.LEGACY_RESOLVED
                    ? " (legacy, resolves to " + r.value + ")"
                    : r.status == Status.OK ? "" : " (not available)";
            out.add(new Choice(storedValue, storedValue + note));
        }
        return out;
    }

    /** The choice value to pre-select: the trimmed stored value (empty falls back to none). */
    public static String selectedValue(String stored) {
        // Null and blank both select none; other values are only trimmed, not checked against the
        // choices.
        String normalized = stored == null ? "" : stored.trim();
        return normalized.isEmpty() ? NONE : normalized;
    }

    /** Human label for a stored value, or the value itself when it has no choice entry. */
    public static String labelFor(List<Choice> choices, String value) {
        for (Choice c : choices) {
            if (c.value.equals(value)) {
                return c.label;
            }
        }
        // An unknown value is shown as is rather than hidden.
        return value;
    }

    /**
     * Persisted value for a label or value picked in the GUI. An unknown pick falls back to
     * {@code currentValue}, so the stored source is never silently erased.
     */
    public static String valueForPick(List<Choice> choices, String label, String currentValue) {
        // A null pick keeps the current value unchanged.
        if (label == null) {
            return currentValue;
        }
        String needle = label.trim();
        for (Choice c : choices) {
            // Matches a label or a raw value, so a GUI that returns either one resolves to the
            // same stored value.
            if (c.label.equals(needle) || c.value.equals(needle)) {
                return c.value;
            }
        }
        return currentValue;
    }

    // ------------------------------------------------------------------
    // Startup resolution
    // ------------------------------------------------------------------

    /** Result of resolving a stored {@code gpsSource} against the GPS workers. */
    public static final class Resolution {
        public final Status status;
        /** The trimmed stored value. */
        public final String stored;
        /** The value to register; equals {@code stored} except for {@link Status#LEGACY_RESOLVED}. */
        public final String value;
        /** Telemetry-registry key of the worker (null for {@link Status#NONE}). */
        public final String registryKey;
        /** Human-readable reason for the status. */
        public final String note;

        Resolution(Status status, String stored, String value,
                   String registryKey, String note) {
            this.status = status;
            this.stored = stored;
            this.value = value;
            this.registryKey = registryKey;
            this.note = note;
        }
    }

    /** Outcome of resolving a stored GPS source. */
    public enum Status {
        /** No GPS source configured (empty or {@code none}). */
        NONE,
        /** Resolved to an enabled GPS worker. */
        OK,
        /** Legacy {@code serial}/{@code tcp} value resolved to the single matching candidate. */
        LEGACY_RESOLVED,
        /** Not resolvable: missing, disabled or ambiguous. */
        UNKNOWN
    }

    /**
     * Resolves a stored GPS source against the known GPS workers. A configured source must
     * resolve to an enabled worker (exactly one for the legacy forms), otherwise the result
     * is {@link Status#UNKNOWN}.
     *
     * @param stored     the persisted value; may be empty
     * @param candidates the known GPS workers (null = none)
     */
    public static Resolution resolve(String stored, List<Candidate> candidates) {
        List<Candidate> all = candidates != null ? candidates : Collections.<Candidate>emptyList();
        String value = stored == null ? "" : stored.trim();
        // Keywords and prefixes are matched case-insensitively, but ids are taken from the
        // original text, so "TCP:Gps2" looks up worker id "Gps2".
        String lower = value.toLowerCase(Locale.ROOT);
        // None carries a null registry key and an empty note.
        if (value.isEmpty() || lower.equals(NONE)) {
            return new Resolution(Status.NONE, value, value, null, "");
        }
        if (lower.equals(INTERNAL)) {
            Candidate internal = find(all, Kind.INTERNAL, null);
            // Even an unresolved internal source carries a registry key, falling back to
            // DEFAULT_INTERNAL_KEY when no internal candidate exists.
            String internalKey = internal != null ? internal.workerId : DEFAULT_INTERNAL_KEY;
            if (internal != null && internal.enabled) {
                return new Resolution(Status.OK, value, value, internalKey, "");
            }
            return new Resolution(Status.UNKNOWN, value, value, internalKey,
                    internal == null ? "no internal GPS worker" : "the internal GPS worker is disabled");
        }
        if (lower.startsWith(SERIAL_PREFIX)) {
            return byId(value, value.substring(SERIAL_PREFIX.length()), Kind.SERIAL, all);
        }
        if (lower.startsWith(TCP_PREFIX)) {
            return byId(value, value.substring(TCP_PREFIX.length()), Kind.TCP, all);
        }
        if (lower.equals("serial") || lower.equals("tcp")) {
            // Legacy form: bind to the configured worker only when that is unambiguous.
            Kind kind = lower.equals("serial") ? Kind.SERIAL : Kind.TCP;
            String prefix = kind == Kind.SERIAL ? SERIAL_PREFIX : TCP_PREFIX;
            Candidate only = null;
            int count = 0;
            for (Candidate c : all) {
                if (c.kind == kind) {
                    count++;
                    only = c;
                }
            }
            // Example: two serial workers give UNKNOWN with "2 serial GPS workers are configured,
            // so 'serial' is ambiguous (pick one by id)"; one disabled serial worker also gives
            // UNKNOWN, with the count-based note.
            if (count == 1 && only.enabled) {
                return new Resolution(Status.LEGACY_RESOLVED, value, prefix + only.workerId,
                        only.workerId, "legacy '" + value + "' resolved to worker " + only.workerId);
            }
            // An unresolved legacy value uses the raw stored text as its registry key.
            return new Resolution(Status.UNKNOWN, value, value, value,
                    count == 0 ? "no " + lower + " GPS worker is configured"
                            : count + " " + lower + " GPS workers are configured, so '" + value
                            + "' is ambiguous (pick one by id)");
        }
        // A bare value is a worker id, matched across all kinds.
        Candidate candidate = find(all, null, value);
        if (candidate != null && candidate.enabled) {
            return new Resolution(Status.OK, value, value, value, "");
        }
        return new Resolution(Status.UNKNOWN, value, value, value,
                "no GPS worker with id '" + value + "'");
    }

    /** Resolves a prefixed source ({@code serial:}/{@code tcp:}) by exact worker id. */
    private static Resolution byId(String stored, String rawId, Kind kind,
                                   List<Candidate> all) {
        // Whitespace after the prefix is trimmed from the id, but stored and value keep the
        // original text, e.g. "serial: gps1" looks up "gps1".
        String workerId = rawId.trim();
        Candidate c = find(all, kind, workerId);
        if (c != null && c.enabled) {
            return new Resolution(Status.OK, stored, stored, workerId, "");
        }
        return new Resolution(Status.UNKNOWN, stored, stored, workerId,
                c == null ? "no " + kind.name().toLowerCase(Locale.ROOT) + " GPS worker with id '"
                        + workerId + "'" : "GPS worker '" + workerId + "' is disabled");
    }

    /**
     * @param kind     kind match when non-null; ignored when null
     * @param workerId exact id match when non-null; ignored when null (kind-only lookup)
     */
    private static Candidate find(List<Candidate> all, Kind kind, String workerId) {
        // First match in list order wins; with both criteria null this returns the first
        // candidate.
        for (Candidate c : all) {
            if ((kind == null || c.kind == kind)
                    && (workerId == null || workerId.equals(c.workerId))) {
                return c;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive comparison against choice values.
     */
    private static boolean containsValue(List<Choice> choices, String value) {
        for (Choice c : choices) {
            if (c.value.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
