/*
 * StorageProvider on a plain folder (java.io): the recordings root resolved from the global
 * settings. Relative paths resolve against the root; absolute paths are used as given.
 */
package nl.zendefen.multicam.storage;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileSystemStorageProvider implements StorageProvider {

    /**
     * Relative paths resolve against this folder.
     */
    private final File root;

    public FileSystemStorageProvider(File root) {
        this.root = root;
    }

    private File resolve(String path) {
        File f = new File(path);
        // For example, a root of /sdcard/rec and the path logging/multicam/a.txt give
        // /sdcard/rec/logging/multicam/a.txt, while an absolute path ignores the root.
        return f.isAbsolute() ? f : new File(root, path);
    }

    /** Creates the parent folders of a file about to be written. */
    private File prepare(String path) {
        File f = resolve(path);
        File parent = f.getParentFile();
        // The mkdirs result is ignored; if the folder is missing, the open that follows fails with
        // FileNotFoundException.
        if (parent != null) parent.mkdirs();
        return f;
    }

    @Override
    public boolean isSafMode() {
        return false;
    }

    @Override
    public String getDisplayPath(String relativePath) {
        return resolve(relativePath).getAbsolutePath();
    }

    @Override
    public String[] list(String relativeDir) {
        // File.list returns null when the path is not a directory or cannot be read, which matches
        // the interface's null for a missing folder.
        return resolve(relativeDir).list();
    }

    @Override
    public boolean delete(String relativePath) {
        // File.delete removes only files and empty folders.
        return resolve(relativePath).delete();
    }

    @Override
    public boolean mkdirs(String relativeDir) {
        File dir = resolve(relativeDir);
        // mkdirs returns false for a folder that already exists, so isDirectory counts an existing
        // folder as success.
        return dir.mkdirs() || dir.isDirectory();
    }

    @Override
    public Writer openWriter(String relativePath) throws IOException {
        return new OutputStreamWriter(openOutputStream(relativePath), StandardCharsets.UTF_8);
    }

    @Override
    public OutputStream openOutputStream(String relativePath) throws IOException {
        // Without append mode, FileOutputStream truncates an existing file.
        return new FileOutputStream(prepare(relativePath));
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor(String relativePath, String mode) throws IOException {
        return ParcelFileDescriptor.open(prepare(relativePath), ParcelFileDescriptor.parseMode(mode));
    }
}
