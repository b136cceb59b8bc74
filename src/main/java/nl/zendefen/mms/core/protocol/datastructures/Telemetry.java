/*
 * Collects a system status, a free-text message and named TelemetryEntry values for one source,
 * and merges such reports. Entries sit in a MapWrapper keyed by name, so adding an existing name
 * replaces the earlier entry. append folds in another report: its message is added as a new line,
 * its status replaces ours only if its value is higher, and its entries overwrite ours key by key.
 * createMetaDelta builds a report that holds only the entries that are new or changed relative to
 * an older report.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.core.timing.ITimedValue;
import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;
import nl.zendefen.core.timing.clocks.Clock;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;

public class Telemetry {

    private static final String logtag = "Telemetry";

    public static final String DEFAULT_MESSAGE = "Everything OK";
    /**
     * Stays FullyFunctional in fromMap when the map has no system_status.
     */
    private SystemStatus level = SystemStatus.FullyFunctional;
    private String message;
    private MapWrapper<String, TelemetryEntry> telemetry = new MapWrapper<>();
    /**
     * Set only by constructors; fromMap uses the no-argument constructor, so its id stays null and
     * the map's "id" goes to src_worker_id instead.
     */
    private final String id;
    private String src_worker_id;

    public Telemetry(SystemStatus level, String id, String message) {
        this.level = level;
        this.id = id;
        this.message = Objects.requireNonNull(message);
    }

    public Telemetry(String id, String message) {
        this(SystemStatus.FullyFunctional, id, message);
    }

    /**
     * The cast selects the (String id, String message) constructor, since a bare null would also
     * match the SystemStatus overload.
     */
    public Telemetry(String message) { this((String) null, message); }

    public Telemetry() { this(""); }

    public Telemetry(SystemStatus level, String message) { this(level, null, message); }

    /**
     * Delegates first, then replaces the default empty MapWrapper with the given one.
     */
    public Telemetry(SystemStatus level, String message, MapWrapper<String, TelemetryEntry> entries) { this(level, message); telemetry = Objects.requireNonNull(entries); }

    public Telemetry(SystemStatus level, String id, String message, MapWrapper<String, TelemetryEntry> entries) { this(level, id, message); telemetry = Objects.requireNonNull(entries); }

    public String getId() { return id; }

    public SystemStatus getStatus() {
        return level;
    }

    public String getSourceWorkerId() {
        return src_worker_id;
    }

    public void setSourceWorkerId(String src_worker_id) {
        // Null is rejected, so createMetaDelta throws when the updated report has no source worker
        // id.
        this.src_worker_id = Objects.requireNonNull(src_worker_id);
    }

    public String getMessage() {
        String ret;
        // The stored message is left unchanged; null and empty only read as DEFAULT_MESSAGE.
        if (message == null || message.isEmpty()) ret = DEFAULT_MESSAGE;
        else ret = message;
        return ret;
    }

    public MapWrapper<String, TelemetryEntry> getEntries() {
        return telemetry;
    }

    public static Telemetry fromMap(Map<String, Object> data) {
        Objects.requireNonNull(data);
        Telemetry t = new Telemetry();
        t.message = (String)data.get(KEY_MESSAGE);
        t.src_worker_id = (String)data.get(KEY_ID);
        Object o = data.get(KEY_LEVEL);
        // A numeric string such as "2" is parsed, a non-numeric one throws NumberFormatException,
        // and a non-Integer number type throws ClassCastException at the int cast.
        if (o instanceof String) o = Integer.parseInt((String)o);
        if (o != null) t.level = SystemStatus.fromInt((int)o);

        List<Map<String, Object>> telemetryList = (List<Map<String, Object>>)data.get(KEY_TELEMETRY);
        Map<String, TelemetryEntry> telemetryMap = t.telemetry.getMap();

        // A missing list leaves the entries empty; entries that share a name keep the last one.
        if (telemetryList != null)
            for (Map<String, Object> kvp : telemetryList) {
                TelemetryEntry entry = TelemetryEntry.fromMap(kvp);
                telemetryMap.put(entry.getName(), entry);
            }

        return t;
    }

    public static Telemetry createMetaDelta(Telemetry old, Telemetry updated) {
        Objects.requireNonNull(old);
        Objects.requireNonNull(updated);

        Map<String, TelemetryEntry> oldMeta = old.getEntries().getMap();
        Map<String, TelemetryEntry> newMeta = updated.getEntries().getMap();

        Map<String, TelemetryEntry> delta = new HashMap<>();

        for (Map.Entry<String, TelemetryEntry> kvp : newMeta.entrySet()) {
            TelemetryEntry oldTelemetryEntry = oldMeta.get(kvp.getKey());
            // Values are compared ignoring case, so "ON" against "on" is not a change, and entries
            // present only in the old report never appear in the delta.
            if (oldTelemetryEntry == null || (oldTelemetryEntry.getValue() == null ? kvp.getValue().getValue() != null : !oldTelemetryEntry.getValue().equalsIgnoreCase(kvp.getValue().getValue()))) {
                delta.put(kvp.getKey(), kvp.getValue());
            }
        }

        // The message comes from getMessage, so an empty message is stored in the delta as
        // DEFAULT_MESSAGE.
        Telemetry deltaTelemetry = new Telemetry(updated.getStatus(), updated.getMessage(), new MapWrapper<>(delta));
        deltaTelemetry.setSourceWorkerId(updated.getSourceWorkerId());

        return deltaTelemetry;
    }

    public void setMessage(String message) { this.message = message; }

    public void setStatus(SystemStatus level) { this.level = level; }

    public void appendLine(String message) {
        // Example: message "a" followed by appendLine("b") gives "a\nb".
        if (this.message == null || this.message.isEmpty())
            this.message = message;
        else
            this.message += "\n" + message;
    }

    public void escalateStatus(SystemStatus status) {
        // Equal values keep the current status, so only a strictly higher value escalates.
        if (status.value > this.level.value)
            this.level = status;
    }

    public boolean hasEntry(String key) {
        Objects.requireNonNull(key);
        return telemetry.containsKey(key);
    }

    public TelemetryEntry addEntry(String name, String value, String comment, boolean append) {
        // Example: addEntry("temp", "40", "cpu", true) stores the entry under "temp (cpu)", and
        // with a null comment the key becomes "temp (null)".
        if (append)
            name += " (" + comment + ")";

        TelemetryEntry e = new TelemetryEntry(name, value, comment);
        telemetry.getMap().put(name, e);
        return e;
    }

    /**
     * Same as addEntry with append false.
     */
    public TelemetryEntry TelemetryEntry(String name, String value, String comment) {
        return addEntry(name, value, comment, false);
    }

    /**
     * Calls toString on o, so a null o throws NullPointerException.
     */
    public TelemetryEntry addEntry(String name, Object o, String comment) { return addEntry(name, o.toString(), comment, false); }

    public TelemetryEntry addEntry(String name, double d, int precision, String comment) {
        // Precision 2 builds "%.2f", so 3.14159 becomes "3.14"; Locale.ROOT keeps the dot as the
        // decimal separator.
        String formatString = String.format(Locale.ROOT, "%%.%df", precision);
        return addEntry(name, String.format(Locale.ROOT, formatString, d), comment);
    }

    public TelemetryEntry addEntry(String name, String value) { return addEntry(name, value, null); }

    public TelemetryEntry addEntry(String name, Object o) {return addEntry(name, o.toString()); }

    public TelemetryEntry addValueIfRecent(String name, String qualifier, ITimedValue value, int withinTimeMs) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(value);
        if (!value.isSet()) return null;
        // Only the first timestamp in the array is checked for age.
        Timestamp[] ts = value.getTimestamps().getTimestamps();
        if (ts.length == 0) {
            Logger.warning(logtag, "Not adding telemetry value " + name + " as it has no associated timestamp!");
            return null;
        }
        Timestamp newestTS = ts[0];
        Clock clock = newestTS.getClock();
        // The age is taken in the clock's own unit and converted to milliseconds; with
        // withinTimeMs 1000, an age of 999 ms adds the entry and 1000 ms does not.
        long delta = clock.getNow().getValue() - newestTS.getValue();
        delta = TimeUnit.convert(clock.getUnit(), TimeUnit.MILLISECOND, delta);
        if (delta < withinTimeMs) {
            Object valueObj = value.getValue();
            // Booleans become "1" or "0", and the qualifier is used as the entry's comment.
            String strValue = valueObj instanceof Boolean ? ((boolean)valueObj ? "1" : "0") : valueObj.toString();
            return addEntry(name, strValue, qualifier);
        }
        return null;
    }

    public void appendDataEntries(Telemetry o) {
        if (o == null) return;
        Map<String, TelemetryEntry> ourMap = telemetry.getMap();
        for (String key : o.telemetry.getKeys()) {
            // On a shared key, the other report's entry replaces ours.
            ourMap.put(key, o.telemetry.getByKey(key));
        }
    }

    public void appendMessageAndStatus(Telemetry o) {
        if (o == null) return;
        // An empty message is skipped so that no blank line is added.
        if (o.message != null && !o.message.isEmpty()) this.appendLine(o.message);
        this.escalateStatus(o.level);
    }

    public void append(Telemetry o) {
        if (o == null) return;
        appendMessageAndStatus(o);
        appendDataEntries(o);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Telemetry)) return false;

        Telemetry that = (Telemetry) o;

        // When this report has an id, only the ids are compared, ignoring case; otherwise the
        // messages are compared, also ignoring case, and the other report's id is not consulted.
        if (this.id != null) return this.id.equalsIgnoreCase(that.id);

        return this.message.equalsIgnoreCase(that.message);
    }

    public static final String KEY_TELEMETRY = "telemetry";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_LEVEL = "system_status";
    public static final String KEY_ID = "id";
}
