/*
 * One recording session's folder under the recordings root, created when the session starts, and
 * the session manifest file in it. folderNameFor turns a session leaf (label or timestamp) into a
 * name safe for a folder and file name.
 */
package nl.zendefen.multicam.storage;

import java.io.File;

import nl.zendefen.core.Logger;

public class SessionStorage {

    private static final String LOG_TAG = "SessionStorage";
    public static final String SESSION_MANIFEST_FILE = "session_manifest.json";

    private final File sessionFolder;

    public SessionStorage(String root, String folder) {
        sessionFolder = new File(root, folder);
        if (!sessionFolder.isDirectory() && !sessionFolder.mkdirs()) {
            Logger.warning(LOG_TAG, "Could not create session folder " + sessionFolder);
        }
    }

    public File getSessionFolder() {
        return sessionFolder;
    }

    public File getSessionManifestFile() {
        return new File(sessionFolder, SESSION_MANIFEST_FILE);
    }

    /** Replaces characters not allowed in file names (and the names "." and "..") with '_'. */
    public static String folderNameFor(String leaf) {
        String name = leaf.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return name.equals(".") || name.equals("..") ? "_" : name;
    }
}
