/*
 * Parses line-based configuration text into ConfigFileEntry objects and lets callers pick out the
 * binary or string entries. Both factories skip blank lines and lines that start with ';'. Every
 * other line goes to ConfigFileEntry.fromLine, which decides the entry's concrete type. The typed
 * getters then filter the stored list by that type.
 */
package nl.zendefen.core.gps.xbus.configuration;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;

public class ConfigFile {
    private List<ConfigFileEntry> entries;

    public ConfigFile(List<ConfigFileEntry> entries) {
        this.entries = Objects.requireNonNull(entries);
    }

    public static ConfigFile fromText(String text) {
        var list = new ArrayList<ConfigFileEntry>();

        // Splitting on "\n" and then trimming strips a trailing '\r' from CRLF text, and an
        // indented ';' line still counts as a comment.
        for (var line : text.split("\n")) {
            line = line.trim();

            if (line.isEmpty())
                continue;
            if (line.startsWith(";"))
                continue;

            list.add(ConfigFileEntry.fromLine(line));
        }

        return new ConfigFile(list);
    }

    public static ConfigFile fromFile(String filename) throws IOException {
        var reader = new BufferedReader(new FileReader(filename));
        var list = new ArrayList<ConfigFileEntry>();

        // Lines are checked here as they are read, without trimming, and each one is logged at
        // debug level before the checks.
        reader.lines().forEach((line) -> {
            Logger.debug("XSA", "Processing XSA file line " + line);
            if (line.isEmpty()) return;
            if (line.startsWith(";")) return;
            list.add(ConfigFileEntry.fromLine(line));
        });

        reader.close();
        return new ConfigFile(list);
    }

    public ConfigFileBinaryEntry[] getBinaryEntries() {
        var list = new ArrayList<ConfigFileBinaryEntry>();

        for (var elem : this.entries) {
            // Keeps the stored order and leaves out entries of any other subtype, so an empty
            // array comes back when none match.
            if (elem instanceof ConfigFileBinaryEntry) list.add((ConfigFileBinaryEntry) elem);
        }

        var arr = new ConfigFileBinaryEntry[list.size()];
        list.toArray(arr);
        return arr;
    }

    public ConfigFileStringEntry[] getStringEntries() {
        var list = new ArrayList<ConfigFileStringEntry>();

        for (var elem : this.entries) {
            if (elem instanceof ConfigFileStringEntry) list.add((ConfigFileStringEntry) elem);
        }

        var arr = new ConfigFileStringEntry[list.size()];
        list.toArray(arr);
        return arr;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in later calls to the
     * typed getters.
     */
    public List<ConfigFileEntry> getEntries() {
        return this.entries;
    }
}
