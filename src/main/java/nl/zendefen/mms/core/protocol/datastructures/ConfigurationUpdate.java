/*
 * Pairs a configuration file's text with a metadata map and converts both to and from a nested map
 * under the keys "contents" and "configuration_file". ConfigurationFileInfo keeps a reference to
 * the metadata map rather than a copy and reads "file_name" and "name" from it. toMap puts that
 * same map object back, so changes made through getBackingDataStore appear in both places.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ConfigurationUpdate {

    public static final String FIELDNAME_CONTENTS = "contents";
    public static final String FIELDNAME_METADATA = "configuration_file";

    public static class ConfigurationFileInfo {

        public static final String FIELDNAME_FILE_NAME = "file_name";
        public static final String FIELDNAME_ID = "name";

        private Map<String, Object> data;

        public ConfigurationFileInfo(Map<String, Object> data) {
            // A missing metadata map is rejected here, so fromMap throws NullPointerException when
            // the configuration_file key is absent.
            this.data = Objects.requireNonNull(data);
        }

        public String getFileName() {
            // A missing key yields null, while a value that is not a String throws
            // ClassCastException.
            return (String) data.get(FIELDNAME_FILE_NAME);
        }
        public String getID() {
            return (String) data.get(FIELDNAME_ID);
        }
        public Map<String, Object> getBackingDataStore() {
            return data;
        }
    }

    private String contents;
    private ConfigurationFileInfo metadata;

    /**
     * Used only by fromMap, which fills the fields without the null checks of the public
     * constructor, so contents may be null there.
     */
    private ConfigurationUpdate() { }
    public ConfigurationUpdate(ConfigurationFileInfo m, String contents) {
        metadata = Objects.requireNonNull(m);
        this.contents = Objects.requireNonNull(contents);
    }
    public static ConfigurationUpdate fromMap(Map<String, Object> data) { /// TODO error handling
        Objects.requireNonNull(data);
        ConfigurationUpdate d = new ConfigurationUpdate();
        d.metadata = new ConfigurationFileInfo((Map<String, Object>)data.get(FIELDNAME_METADATA));
        d.contents = (String)data.get(FIELDNAME_CONTENTS);
        return d;
    }
    public Map<String, Object> toMap() {
        // A new map is built on each call, but the metadata entry is the shared backing map
        // itself.
        Map<String, Object> data = new HashMap<>();
        data.put(FIELDNAME_METADATA, metadata.getBackingDataStore());
        data.put(FIELDNAME_CONTENTS, getContents());
        return data;
    }
    public String getContents() {
        return contents;
    }

    public ConfigurationFileInfo getMetadata() {
        return metadata;
    }
}
