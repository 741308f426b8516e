/*
 * Host stand-in, test side only: Android's external storage documents provider (authority
 * com.android.externalstorage.documents) under Robolectric, over the folder that stands for the
 * device's primary storage (PrimaryStorage). Root "primary", document ids "primary:<relative
 * path>" ("primary:" is the folder itself), document and tree uris as DocumentsContract builds
 * them. It answers DocumentsContract's protocol: query of a root, a document and a folder's
 * children, create and delete (DocumentsContract.createDocument / deleteDocument), open, type;
 * changes reach the media stand-in. It is a plain ContentProvider because Robolectric hands
 * resolver queries to DocumentsProvider's pre-O query, which throws; PrimaryStorage registers it
 * as a documents provider, so DocumentsContract.isDocumentUri accepts its uris.
 */
package stubs.robolectric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.ParcelableException;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ExternalStorageDocumentsStandIn extends ContentProvider {
    private static final String[] ROOT_COLUMNS = {
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_AVAILABLE_BYTES };
    private static final String[] DOCUMENT_COLUMNS = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE };

    private final PrimaryStorage storage;

    public ExternalStorageDocumentsStandIn(PrimaryStorage storage) {
        this.storage = storage;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    // ---- uris: root, root/<id>, document/<id>[/children], tree/<id>/document/<id>[/children] ----

    private static boolean isRoots(List<String> s) {
        return s.size() == 1 && s.get(0).equals("root");
    }

    /** The document a document uri names, checked against its tree; null for other uris. */
    private String documentId(Uri uri) {
        List<String> s = uri.getPathSegments();
        String documentId;
        if (s.size() >= 2 && s.get(0).equals("document")) {
            documentId = s.get(1);
        } else if (s.size() >= 4 && s.get(0).equals("tree") && s.get(2).equals("document")) {
            documentId = s.get(3);
            // As DocumentsProvider.enforceTree: a tree uri reaches only documents inside its tree.
            if (!documentId.equals(s.get(1)) && !isChildDocument(s.get(1), documentId)) {
                throw new SecurityException("Document " + documentId + " is not a descendant of " + s.get(1));
            }
        } else {
            return null;
        }
        return documentId;
    }

    private static boolean isChildren(Uri uri) {
        List<String> s = uri.getPathSegments();
        return (s.size() == 3 && s.get(0).equals("document") || s.size() == 5 && s.get(0).equals("tree"))
                && s.get(s.size() - 1).equals("children");
    }

    // ---- query ----

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> s = uri.getPathSegments();
        if (isRoots(s) || (s.size() == 2 && s.get(0).equals("root") && s.get(1).equals(PrimaryStorage.ROOT_ID))) {
            MatrixCursor result = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
            result.newRow()
                    .add(Root.COLUMN_ROOT_ID, PrimaryStorage.ROOT_ID)
                    .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD | Root.FLAG_LOCAL_ONLY)
                    .add(Root.COLUMN_TITLE, "Internal storage")
                    .add(Root.COLUMN_DOCUMENT_ID, storage.documentId(storage.folder))
                    .add(Root.COLUMN_AVAILABLE_BYTES, storage.folder.getUsableSpace());
            return result;
        }
        String documentId = documentId(uri);
        if (documentId == null) {
            throw new UnsupportedOperationException("Unsupported Uri " + uri);
        }
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File file;
        try {
            file = existing(documentId);
        } catch (FileNotFoundException e) {
            return null; // as DocumentsProvider answers a missing document
        }
        if (!isChildren(uri)) {
            addRow(result, documentId, file);
            return result;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                addRow(result, storage.documentId(child), child);
            }
        }
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        return query(uri, projection, null, null, null);
    }

    private static void addRow(MatrixCursor result, String documentId, File file) {
        int flags = 0;
        if (file.canWrite()) {
            flags |= Document.FLAG_SUPPORTS_DELETE;
            flags |= file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        }
        result.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_MIME_TYPE, mimeType(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length());
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String mimeType = PrimaryStorage.mimeType(file.getName());
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    private File existing(String documentId) throws FileNotFoundException {
        File file = storage.fileForDocumentId(documentId);
        if (file == null || !file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId);
        }
        return file;
    }

    public boolean isChildDocument(String parentDocumentId, String documentId) {
        File parent = storage.fileForDocumentId(parentDocumentId);
        File file = storage.fileForDocumentId(documentId);
        return parent != null && file != null && PrimaryStorage.contains(parent, file);
    }

    @Override
    public String getType(Uri uri) {
        String documentId = documentId(uri);
        try {
            return documentId == null || isChildren(uri) ? null : mimeType(existing(documentId));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    // ---- DocumentsContract.createDocument / deleteDocument ----

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only create and delete are handled. Rename, copy, move and the other DocumentsContract
        // calls fall through to ContentProvider.call, which gives null, whereas the platform's
        // DocumentsProvider carries them out.
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)
                && !DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        if (!PrimaryStorage.DOCUMENTS_AUTHORITY.equals(uri.getAuthority())) {
            throw new SecurityException("Requested authority " + uri.getAuthority() + " doesn't match provider");
        }
        String documentId = documentId(uri);
        if (documentId == null) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        Bundle out = new Bundle();
        try {
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                String created = createDocument(documentId, extras.getString(Document.COLUMN_MIME_TYPE),
                        extras.getString(Document.COLUMN_DISPLAY_NAME));
                // A tree uri gives a uri in the same tree, as DocumentsProvider does.
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
                        ? DocumentsContract.buildDocumentUriUsingTree(uri, created)
                        : DocumentsContract.buildDocumentUri(PrimaryStorage.DOCUMENTS_AUTHORITY, created));
            } else {
                deleteDocument(documentId);
            }
        } catch (FileNotFoundException e) {
            throw new ParcelableException(e);
        }
        return out;
    }

    private String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = existing(parentDocumentId);
        if (!parent.isDirectory()) {
            throw new IllegalArgumentException("Parent document isn't a directory");
        }
        // Only '/' is replaced here. The platform's file-system provider also replaces the other
        // characters that FAT file names forbid.
        String name = displayName.replace('/', '_');
        boolean directory = Document.MIME_TYPE_DIR.equals(mimeType);
        // A name whose extension does not give the requested type gets that type's extension.
        String extension = PrimaryStorage.extension(mimeType);
        if (!directory && extension != null && !mimeType.equals(PrimaryStorage.mimeType(name))) {
            name = name + "." + extension;
        }
        File file = PrimaryStorage.uniqueFile(parent, name);
        try {
            if (directory ? !file.mkdir() : !file.createNewFile()) {
                throw new IllegalStateException("Failed to create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + file, e);
        }
        changed(parent);
        return storage.documentId(file);
    }

    private void deleteDocument(String documentId) throws FileNotFoundException {
        File file = existing(documentId);
        if (file.equals(storage.folder) || !deleteTree(file)) {
            throw new IllegalStateException("Failed to delete " + file);
        }
        changed(file.getParentFile());
    }

    private static boolean deleteTree(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                if (!deleteTree(child)) return false;
            }
        }
        return file.delete();
    }

    /** The folder's children changed: their observers and the media stand-in hear of it. */
    private void changed(File parent) {
        getContext().getContentResolver().notifyChange(DocumentsContract.buildChildDocumentsUri(
                PrimaryStorage.DOCUMENTS_AUTHORITY, storage.documentId(parent)), null);
        if (storage.mediaStore != null) {
            storage.mediaStore.rescanNow();
        }
    }

    // ---- open ----

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String documentId = documentId(uri);
        File file = documentId == null || isChildren(uri) ? null : storage.fileForDocumentId(documentId);
        if (file == null || file.isDirectory() || !file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId);
        }
        return MediaStoreStandIn.open(file, mode, storage.mediaStore);
    }

    // Documents are not inserted, updated or deleted through the resolver, as on Android.

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }
}
