/*
 * An XSA line that is not hex data (for example a setting written out as text), kept verbatim.
 */
package nl.zendefen.core.gps.xbus.configuration;

public class ConfigFileStringEntry extends ConfigFileEntry {

    public ConfigFileStringEntry(String line) {
        super(line);
    }
}
