/*
 * File access for everything the app writes under the recordings root (recordings, diagnostics
 * logs). Paths are relative to that root ("logging/multicam/x.txt"); an absolute path under the
 * root, as the camera passes it, is taken as the same file. Two implementations: the plain file
 * system, and a document tree the user picked (SAF), where no java.io.File access is possible.
 */
package nl.zendefen.multicam.storage;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public interface StorageProvider {

    /** True when files go through the Storage Access Framework instead of java.io. */
    boolean isSafMode();

    /** A human-readable location of the path, for logs and the UI. */
    String getDisplayPath(String relativePath);

    /** Names of the entries in the folder, or null when the folder does not exist. */
    String[] list(String relativeDir);

    boolean delete(String relativePath);

    /** Creates the folder and its parents; true when it exists afterwards. */
    boolean mkdirs(String relativeDir);

    /** Creates (or truncates) the file, creating its folders, for writing UTF-8 text. */
    Writer openWriter(String relativePath) throws IOException;

    /** Creates (or truncates) the file, creating its folders. */
    OutputStream openOutputStream(String relativePath) throws IOException;

    /** Opens the file, created with its folders if missing, in a ParcelFileDescriptor mode ("r", "w", "rw"...). */
    ParcelFileDescriptor openFileDescriptor(String relativePath, String mode) throws IOException;
}
