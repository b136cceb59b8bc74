/*
 * Holds device-wide settings and saves them as pretty-printed JSON in one file inside a directory
 * the caller supplies, using Gson to map the private fields directly. load never throws: a null
 * directory, a missing file, or unreadable or malformed JSON all give a fresh instance with the
 * field defaults. save writes the whole object and replaces the file.
 */
package nl.zendefen.multicam.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Device-wide settings, stored as JSON in a given directory.
 */
public class GlobalSettings {
    private static final String FILE_NAME = "global_settings.json";

    // Camera direction limits
    public static final int CAMERA_LIMIT_DISABLED = 0;
    /**
     * Values for limitCameraDirection, whose default is CAMERA_LIMIT_BACK. The setter stores any
     * int without checking it against these constants.
     */
    public static final int CAMERA_LIMIT_BACK = 1;
    public static final int CAMERA_LIMIT_FRONT = 2;
    public static final int CAMERA_LIMIT_NONE = 3;

    /**
     * Field initialisers are the defaults. Because the class has a no-argument constructor, Gson
     * keeps these values for any key missing from the file.
     */
    private String mmsEndpoint = "http://localhost:3000";
    private int storageVolumeIndex = 0;
    private boolean useSharedStorage = false;
    private String storageVolumePath = null;
    private int limitCameraDirection = CAMERA_LIMIT_BACK;
    private boolean troubleshootLoggingEnabled = false;
    private String safTreeUri = null;

    /**
     * Load settings from the specified directory.
     */
    public static GlobalSettings load(File dir) {
        if (dir == null) return new GlobalSettings();
        
        File file = new File(dir, FILE_NAME);
        if (!file.exists()) return new GlobalSettings();

        try (FileReader reader = new FileReader(file)) {
            GlobalSettings settings = new Gson().fromJson(reader, GlobalSettings.class);
            // Gson returns null for an empty file, so that case also falls back to the defaults.
            return settings != null ? settings : new GlobalSettings();
        } catch (Exception e) {
            return new GlobalSettings();
        }
    }

    /**
     * Save settings to the specified directory.
     */
    public void save(File dir) throws IOException {
        if (dir == null) return;
        // The result of mkdirs is not checked. If the directory cannot be created, the FileWriter
        // below throws an IOException to the caller.
        if (!dir.exists()) dir.mkdirs();
        
        File file = new File(dir, FILE_NAME);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // FileWriter truncates any existing file before Gson writes the full settings into it.
        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(this, writer);
        }
    }

    public String getMmsEndpoint() { return mmsEndpoint; }
    public void setMmsEndpoint(String endpoint) { this.mmsEndpoint = endpoint; }

    public int getStorageVolumeIndex() { return storageVolumeIndex; }
    public void setStorageVolumeIndex(int index) { this.storageVolumeIndex = index; }

    public boolean isUseSharedStorage() { return useSharedStorage; }
    public void setUseSharedStorage(boolean useShared) { this.useSharedStorage = useShared; }

    public String getStorageVolumePath() { return storageVolumePath; }
    public void setStorageVolumePath(String path) { this.storageVolumePath = path; }

    public int getLimitCameraDirection() { return limitCameraDirection; }
    public void setLimitCameraDirection(int direction) { this.limitCameraDirection = direction; }

    public boolean isTroubleshootLoggingEnabled() { return troubleshootLoggingEnabled; }
    public void setTroubleshootLoggingEnabled(boolean enabled) { this.troubleshootLoggingEnabled = enabled; }

    public String getSafTreeUri() { return safTreeUri; }
    public void setSafTreeUri(String uri) { this.safTreeUri = uri; }
}
