/*
 * Holds one named telemetry value, optionally placed on a tab, with a sort priority and a source
 * worker id. The public constructors go through setName, so they reject a null or empty name.
 * fromMap instead fills the fields straight from a map through the private constructor.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.Map;
import java.util.Objects;

public class TelemetryEntry {

    private String name;
    private String value;
    private String tab_name;
    /**
     * Defaults to the largest int, so an entry never given a priority keeps that value. fromMap
     * never reads a priority from the map.
     */
    private int sort_priority = Integer.MAX_VALUE;

    public static final String KEY_NAME="name", KEY_VALUE="value", KEY_TAB_NAME="tab_name";
    private String src_worker_id;
    /**
     * The map key for the source worker id is "id", not "src_worker_id" as used by the proxy
     * parameter classes.
     */
    public static final String KEY_SRC_WORKER_ID = "id";


    public TelemetryEntry(String name, String value, String tabName){
        this.setName(name);
        this.setValue(value);
        this.setTabName(tabName);
    }

    public TelemetryEntry(String name, String value){
        this.setName(name);
        this.setValue(value);
    }


    private TelemetryEntry(){

    }

    public static TelemetryEntry fromMap(Map<String, Object> map){
        Objects.requireNonNull(map);

        TelemetryEntry entry = new TelemetryEntry();
        // Fields are assigned directly, so setName's check does not run here: a map without "name"
        // yields an entry whose name is null. Any value that is not a String throws
        // ClassCastException.
        entry.name = (String) map.get(TelemetryEntry.KEY_NAME);
        entry.value = (String) map.get(TelemetryEntry.KEY_VALUE);
        entry.tab_name = (String) map.getOrDefault(TelemetryEntry.KEY_TAB_NAME, null);
        entry.src_worker_id = (String)map.getOrDefault(TelemetryEntry.KEY_SRC_WORKER_ID, null);

        return entry;
    }


    public void setName(String name) {
        if(name == null || name.isEmpty())
            throw  new IllegalArgumentException("Cannot set null or empty name on telemetry entry!");
        this.name = name;
    }

    public String getName(){
        return this.name;
    }

    public int getSortPriority(){
        return this.sort_priority;
    }

    public String getTabName(){
        return this.tab_name;
    }

    public String getValue(){
        return this.value;
    }

    public void setSortPriority(int sort_priority){
        this.sort_priority = sort_priority;
    }

    public void setTabName(String tab_name){
        this.tab_name = tab_name;
    }

    public void setValue(String value){
        this.value = value;
    }

}
