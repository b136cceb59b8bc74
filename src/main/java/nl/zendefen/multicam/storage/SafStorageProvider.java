/*
 * StorageProvider on a document tree the user picked with the system folder picker (a USB SSD),
 * through the Storage Access Framework. Folders and files are found or created segment by segment.
 * Paths are relative to the tree; an absolute path under the app's recordings root (as the camera
 * and the flat GPS layout pass them) is mapped to the same place relative to the tree.
 */
package nl.zendefen.multicam.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nl.zendefen.multicam.MultiCamApplication;

public class SafStorageProvider implements StorageProvider {

    private static final String MIME_BINARY = "application/octet-stream";

    private final ContentResolver resolver;
    private final Uri treeUri;
    private final DocumentFile root;

    /** Throws when the tree cannot be reached (no grant any more, medium removed). */
    public SafStorageProvider(Context context, Uri treeUri) throws IOException {
        this.resolver = context.getContentResolver();
        this.treeUri = treeUri;
        this.root = DocumentFile.fromTreeUri(context, treeUri);
        if (root == null || !root.isDirectory()) {
            throw new IOException("Document tree not reachable: " + treeUri);
        }
    }

    private static List<String> segments(String path) {
        MultiCamApplication app = MultiCamApplication.getInstance();
        File localRoot = app != null ? app.getEffectiveRecordingsDir() : null;
        if (localRoot != null && path.startsWith(localRoot.getAbsolutePath() + "/")) {
            path = path.substring(localRoot.getAbsolutePath().length() + 1);
        }
        List<String> segs = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segs.add(s);
        }
        return segs;
    }

    /** The folder made of the first n segments, created on the way when create is set; null if absent. */
    private DocumentFile folder(List<String> segs, int n, boolean create) {
        DocumentFile dir = root;
        for (int i = 0; i < n && dir != null; i++) {
            DocumentFile child = dir.findFile(segs.get(i));
            dir = child == null && create ? dir.createDirectory(segs.get(i)) : child;
        }
        return dir;
    }

    private DocumentFile find(String path) {
        List<String> segs = segments(path);
        return folder(segs, segs.size(), false);
    }

    /** The document of a file, created with its folders when missing. */
    private Uri fileUri(String path) throws IOException {
        List<String> segs = segments(path);
        if (segs.isEmpty()) throw new FileNotFoundException("No file name in " + path);
        DocumentFile dir = folder(segs, segs.size() - 1, true);
        if (dir == null) throw new FileNotFoundException("Cannot create folder for " + path);
        String name = segs.get(segs.size() - 1);
        DocumentFile file = dir.findFile(name);
        if (file == null) file = dir.createFile(MIME_BINARY, name);
        if (file == null) throw new FileNotFoundException("Cannot create " + path);
        return file.getUri();
    }

    @Override
    public boolean isSafMode() {
        return true;
    }

    @Override
    public String getDisplayPath(String relativePath) {
        String base = treeUri.getLastPathSegment();
        List<String> segs = segments(relativePath);
        return segs.isEmpty() ? base : base + "/" + TextUtils.join("/", segs);
    }

    @Override
    public String[] list(String relativeDir) {
        DocumentFile dir = find(relativeDir);
        if (dir == null || !dir.isDirectory()) return null;
        DocumentFile[] children = dir.listFiles();
        String[] names = new String[children.length];
        for (int i = 0; i < children.length; i++) names[i] = children[i].getName();
        return names;
    }

    @Override
    public boolean delete(String relativePath) {
        DocumentFile doc = find(relativePath);
        return doc != null && doc.delete();
    }

    @Override
    public boolean mkdirs(String relativeDir) {
        List<String> segs = segments(relativeDir);
        return folder(segs, segs.size(), true) != null;
    }

    @Override
    public Writer openWriter(String relativePath) throws IOException {
        return new OutputStreamWriter(openOutputStream(relativePath), StandardCharsets.UTF_8);
    }

    @Override
    public OutputStream openOutputStream(String relativePath) throws IOException {
        OutputStream out = resolver.openOutputStream(fileUri(relativePath), "wt");
        if (out == null) throw new FileNotFoundException("Cannot open " + relativePath);
        return out;
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor(String relativePath, String mode) throws IOException {
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(fileUri(relativePath), mode);
        if (pfd == null) throw new FileNotFoundException("Cannot open " + relativePath);
        return pfd;
    }
}
