/*
 * The SAF storage provider writes, lists and deletes diagnostics and recording files in the picked
 * document tree (served here by a small file-backed documents provider); a tree it cannot reach
 * fails its constructor, so the app falls back to files.
 */
package nl.zendefen.multicam.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Robolectric provides the ContentResolver through which SafStorageProvider reaches
 * FakeDocumentsProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageProvidersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a diagnostics file and a recording file, lists, deletes. */
    private static void exercise(StorageProvider p, String recordingFolder) throws IOException {
        // Paths are relative to the provider's root, and "logging/multicam" does not exist yet, so
        // openWriter must create the folders on the way; the listing below confirms it did.
        try (Writer w = p.openWriter("logging/multicam/a.txt")) {
            w.write("hello");
        }
        // The recording file is opened as a descriptor in "rw" mode and written through a
        // FileOutputStream on it; try-with-resources closes the stream first, then the descriptor.
        try (ParcelFileDescriptor pfd = p.openFileDescriptor(recordingFolder + "/video.mp4", "rw");
             OutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            out.write(new byte[] {1, 2, 3});
        }
        // write(7) writes a single byte.
        try (OutputStream out = p.openOutputStream("logging/multicam/b.bin")) {
            out.write(7);
        }
        // An empty folder is made so that the listing can tell an empty folder (an empty array)
        // from a missing one (null).
        assertTrue(p.mkdirs("logging/empty"));
        String[] names = p.list("logging/multicam");
        // The names are sorted because the listing order is not fixed.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.txt", "b.bin"}, names);
        assertTrue(p.delete("logging/multicam/b.bin"));
        // Deleting the same file a second time returns false.
        assertFalse(p.delete("logging/multicam/b.bin"));
        assertArrayEquals(new String[] {"a.txt"}, p.list("logging/multicam"));
        assertEquals(0, p.list("logging/empty").length);
        assertNull(p.list("no/such/dir"));
    }

    @Test
    public void safProviderWritesIntoThePickedTree() throws Exception {
        File tree = tmp.newFolder("ssd");
        // base is static and is set before the provider is registered, because every instance maps
        // document ids onto it.
        FakeDocumentsProvider.base = tree;
        Robolectric.setupContentProvider(FakeDocumentsProvider.class, FakeDocumentsProvider.AUTHORITY);
        // Document id "root" names the temporary folder itself.
        Uri treeUri = DocumentsContract.buildTreeDocumentUri(FakeDocumentsProvider.AUTHORITY, "root");

        StorageProvider p = new SafStorageProvider(RuntimeEnvironment.getApplication(), treeUri);
        exercise(p, "Video/HW_0_Back/run1");
        // isSafMode is checked after all the operations have succeeded.
        assertTrue(p.isSafMode());
        // Reading the backing files directly shows that the writes reached the folder behind the
        // tree.
        assertEquals("hello", read(new File(tree, "logging/multicam/a.txt")));
        assertEquals(3, new File(tree, "Video/HW_0_Back/run1/video.mp4").length());

        // A tree that cannot be reached makes the constructor throw (the app falls back to files).
        Uri gone = DocumentsContract.buildTreeDocumentUri(FakeDocumentsProvider.AUTHORITY, "root/missing");
        try {
            new SafStorageProvider(RuntimeEnvironment.getApplication(), gone);
            // An AssertionError is not an IOException, so it passes the catch below and fails the
            // test.
            throw new AssertionError("expected an exception");
        } catch (IOException expected) {
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A document tree over a folder, speaking DocumentsContract's protocol (queries, the
     * create/delete calls, openFile): document id "root" is the folder, "root/a/b" its file a/b.
     * (Robolectric's resolver cannot drive a real DocumentsProvider's Bundle-only query.)
     */
    public static class FakeDocumentsProvider extends ContentProvider {
        /**
         * The authority under which the provider is registered, named by every tree and document
         * URI.
         */
        static final String AUTHORITY = "test.documents";
        static File base;

        /**
         * Strips the "root" prefix and resolves the rest against base: "root" gives base, and
         * "root/a/b" gives base/a/b.
         */
        private static File file(String id) {
            return new File(base, id.substring("root".length()));
        }

        /**
         * Only the columns in the caller's projection are filled; any other column stays null.
         */
        private static void addRow(MatrixCursor c, String id) {
            File f = file(id);
            Object[] row = new Object[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                switch (c.getColumnName(i)) {
                    case Document.COLUMN_DOCUMENT_ID: row[i] = id; break;
                    case Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
                    case Document.COLUMN_MIME_TYPE:
                        // Folders are marked with the directory MIME type so the client can tell
                        // them from files.
                        row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
                        break;
                    // Every document claims both write and delete support.
                    case Document.COLUMN_FLAGS: row[i] = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE; break;
                    default: break;
                }
            }
            c.addRow(row);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor c = new MatrixCursor(projection);
            // A children URI ends in the "children" segment; each child's id is the parent id plus
            // "/" and the child's name.
            if ("children".equals(uri.getLastPathSegment())) {
                for (String name : file(id).list()) addRow(c, id + "/" + name);
            } else if (file(id).exists()) {
                addRow(c, id);
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // For both calls, EXTRA_URI carries the document the call acts on: the parent for a
            // create and the target for a delete.
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(uri);
            Bundle out = new Bundle();
            // DocumentsContract sends create and delete as ContentResolver calls with these method
            // names.
            if ("android:createDocument".equals(method)) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                File f = new File(file(id), name);
                try {
                    // mkdir and createNewFile return false when the name already exists; no URI is
                    // then returned, and the caller sees the create fail.
                    boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? f.mkdir() : f.createNewFile();
                    // The new URI is built from the tree URI so that later calls stay inside the
                    // picked tree.
                    if (made) out.putParcelable(DocumentsContract.EXTRA_URI,
                            DocumentsContract.buildDocumentUriUsingTree(uri, id + "/" + name));
                } catch (IOException ignored) {
                }
            } else if ("android:deleteDocument".equals(method)) {
                // The result of the delete is not reported; the same empty Bundle is returned
                // either way.
                file(id).delete();
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns strings such as "rw" into the open flags.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
