/*
 * An XSA line that is not hex data (for example a setting written out as text), which is not sent.
 */
package nl.zendefen.core.gps.xbus.configuration;

public class ConfigFileStringEntry extends ConfigFileEntry {
}
