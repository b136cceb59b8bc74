/*
 * Holds the paths to two text files of hex commands, one labelled presync and one postsync. Both
 * start from DefaultPaths.getSettingFile defaults and can be replaced through the setters. The
 * class extends SerializableBase.
 */
package nl.zendefen.core.gps.ubx.configuration;

import nl.zendefen.core.utils.filesystem.DefaultPaths;
import nl.zendefen.core.utils.json.SerializableBase;

public class UbloxDeviceConfig extends SerializableBase {
    private String presync_hex_commands_file_path;
    private String postsync_hex_commands_file_path;

    /**
     * Defaults are resolved once, at construction. The setters overwrite them without checking the
     * value, so null or a path to a missing file is accepted here.
     */
    public UbloxDeviceConfig() {
        this.presync_hex_commands_file_path = DefaultPaths.getSettingFile("ublox_commands_zda_only.txt");
        this.postsync_hex_commands_file_path = DefaultPaths.getSettingFile("ublox_commands_normal.txt");
    }

    public String getPostsyncHexCommandsFilePath() {
        return this.postsync_hex_commands_file_path;
    }
    public String getPresyncHexCommandsFilePath() {
        return this.presync_hex_commands_file_path;
    }
    public void setPostsyncHexCommandsFilePath(String new_postsync_file_path) {
        this.postsync_hex_commands_file_path = new_postsync_file_path;
    }
    public void setPresyncHexCommandsFilePath(String new_presync_file_path) {
        this.presync_hex_commands_file_path = new_presync_file_path;
    }
}
