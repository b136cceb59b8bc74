/*
 * An XSA line holding a raw XBus message (hex bytes), ready to be sent to the device.
 */
package nl.zendefen.core.gps.xbus.configuration;

public class ConfigFileBinaryEntry extends ConfigFileEntry {
    private final byte[] data;

    public ConfigFileBinaryEntry(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }
}
