/*
 * One line of an XSens XSA configuration file. A line of hex byte pairs (spaces allowed) is a
 * binary entry, a raw XBus message to send to the device; any other line is a string
 * entry.
 */
package nl.zendefen.core.gps.xbus.configuration;

import nl.zendefen.core.utils.Hex;

public abstract class ConfigFileEntry {
    public static ConfigFileEntry fromLine(String line) {
        String hex = line.replaceAll("\\s", "");
        if (!hex.isEmpty() && hex.length() % 2 == 0 && hex.matches("[0-9A-Fa-f]+"))
            return new ConfigFileBinaryEntry(Hex.decodeHex(hex));
        return new ConfigFileStringEntry();
    }
}
