/*
 * Copies, moves, creates and deletes files on Android. Each operation picks its route from the API
 * level and the uri: plain java.io File paths, MediaStore ids and paths, or Storage Access
 * Framework documents. getUriKind and getMediaKind sort uris into the codes 1, -1 and 0, and
 * resolvePath and uriToPath turn uris into filesystem paths. resolveDocumentUri and the config
 * field's findDocumentFile map a path to a writable document. moveFile is copyFile followed by
 * deleteFile on the source, and copyFile starts by calling createFile for the destination. Results
 * go to a FileOperations.Callback; when no route works, a system document screen is launched
 * and/or NetworkOnMainThreadException or OperationCanceledException is thrown so the caller can
 * fall back to a manual choice.
 */
package app.storage.saf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.NetworkOnMainThreadException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.os.OperationCanceledException;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import app.storage.FileOperations;
import app.storage.MediaUtils;
import es.telsarix.gestionficheros.modelo.AlmacenConfiguracionMemoriasExternasSAF;
import es.telsarix.simplegallery.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles files using Storage Access Framework.
 */
public class SafFileManager {

    /**
     * Configurations of the external storages available for use.
     */
    public AlmacenConfiguracionMemoriasExternasSAF config;

    /**
     * The config instance is built once here and shared by every path-to-document lookup in
     * resolveDocumentUri, copyFile and createFile, so its context, lifecycle and preferences are
     * those given at construction.
     */
    public SafFileManager(Context context, LifecycleOwner lifecycle,
            PreferenceStore preferences) {
        super();
        config = new AlmacenConfiguracionMemoriasExternasSAF(context, lifecycle, preferences);
    }


    /**
     * Delete a file.<br>
     * @param uri URI of the file to delete
     * @param fileId File id that the Media Provider has (-1 if not known)
     * @param filePath Full path of the file to delete (if <code>null</code>,
     * it will be resolved below API 29)
     * @param callback Callback to handle the result
     * @return <code>true</code> if the file has been deleted<br><br>
     * If the file cannot be deleted directly, instead of returning, a
     * NetworkOnMainThreadException will be thrown to indicate that a manual
     * selection should be done.
     */
    public boolean deleteFile(FragmentActivity activity, Uri uri,
            long fileId, String filePath,
            FileOperations.Callback callback) {
        // targetUri starts as the given uri so the last-resort deletion below still has a uri when
        // resolveDocumentUri throws before assigning it.
        Uri targetUri = uri;
        Uri fileUri = null;
        // hasFile marks that a filesystem path was resolved below API 29. If SAF deletion then
        // fails, the method returns false instead of reaching the final DocumentsContract attempt
        // and the manual-selection fallback.
        boolean hasFile = false;
        long mediaId = fileId;
        if (fileId == -1) {
            mediaId = getMediaId(uri);
        }
        // Direct java.io deletion is tried first only below API 29, the only levels where
        // resolvePath can return a path at all.
        if (Build.VERSION.SDK_INT < 29) { // On API < 29 (Android 10)
            if (filePath == null) {
                filePath = resolvePath(activity, uri, mediaId, false);
            }
            File file = null;
            if (filePath != null) {
                file = new File(filePath);
            }
            if (file != null) {
                if (file.exists()) {
                    if (file.delete()) {
                        callback.onDeleted(true, mediaId, Uri.fromFile(file));
                        // Update media database
                        app.storage.SafFileManager.notifyMediaScanner(activity, Uri.fromFile(file));
                        return true;
                    }
                }
                // fileUri is kept only when the file survived the delete attempt, so the scanner
                // is notified later if the SAF deletion removes it.
                if (file.exists()) {
                    fileUri = Uri.fromFile(file);
                }
                // hasFile becomes true whenever a path was found, even when no file exists at that
                // path.
                hasFile = true;
            }
        }
        try { // Try with DocumentsContract
            // resolveDocumentUri returns the uri itself when writable, or a document that config
            // finds for filePath. It returns null for a kind-0 uri with no path, which ends the
            // method with false. A NetworkOnMainThreadException from it is swallowed by the catch
            // below so the fallbacks still run.
            targetUri = resolveDocumentUri(activity, uri, null, filePath, false, false);
            if (targetUri == null) {
                return false;
            }
            DocumentFile documentFile = DocumentFile.fromTreeUri(activity, targetUri);
            if (documentFile.exists()) { // It is a document file on device (SAF ok)
                DocumentFile document = documentFile;
                boolean deleted = false;
                try {
                    // Provider errors are swallowed and leave deleted false, so control falls
                    // through to the checks below instead of propagating.
                    deleted = DocumentsContract.deleteDocument(activity.getContentResolver(), document.getUri());
                } catch (Exception ignored) {}
                if (deleted) {
                    callback.onDeleted(true, mediaId, document.getUri());
                    // The scanner is notified only when a still-existing file path was known from
                    // the API < 29 step; otherwise only the callback reports the deletion.
                    if (fileUri != null && isFileUri(fileUri)) {
                        // Update media database
                        app.storage.SafFileManager.notifyMediaScanner(activity, fileUri);
                    }
                    return true;
                }
            }
        } catch (NetworkOnMainThreadException nome) {}
        /* Sometimes It resolves the target Uri but still it could not remove the file.
           A solution for that case is performed below. */
        if (hasFile) {
            return false;
        }
        ContentResolver contentResolver = activity.getContentResolver();
        if (contentResolver == null) {
            return false;
        }
        try {
            // onDeleted is called before the provider call. The method's result is
            // deleteDocument's own return value.
            callback.onDeleted(true, mediaId, targetUri);
            return DocumentsContract.deleteDocument(contentResolver, targetUri);
        } catch (Exception e) {
            // Any failure opens the system open-document screen for any type with request code 235
            // and shows a toast. NetworkOnMainThreadException is then thrown so the caller knows
            // the outcome depends on the user's selection, which arrives in the activity's result
            // callback.
            Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            openIntent.setType("*/*");
            openIntent.addCategory(Intent.CATEGORY_OPENABLE);
            MediaUtils.showToast(activity, R.string.gf_errorRequiereSolucionManual);
            activity.startActivityForResult(openIntent, 235);
            throw new NetworkOnMainThreadException(); // Throw this exception to find manually
        }
    }


    /**
     * Returns a uri usable for writing. That is the uri itself when it is writable, otherwise a
     * document found for filePath through the configured storages. Returns null for a null uri,
     * for kind 0 without any path, or for a media uri without a document counterpart. Throws
     * NetworkOnMainThreadException when nothing matches.
     */
    public Uri resolveDocumentUri(FragmentActivity activity,
            Uri uri, Uri parentUri,
            String filePath, boolean mkdirs,
            boolean resolveFilePath) {
        if (uri == null) {
            return null;
        }

        // The kinds are: 1 for a DocumentsContract document uri, -1 for a media uri that has a
        // document counterpart, and 0 for everything else.
        int uriKind = getUriKind(activity, uri);
        // A kind-0 uri can only be resolved through a path, so without filePath and without
        // permission to look one up there is nothing to return.
        if (uriKind == 0 && filePath == null && ! resolveFilePath) {
            return null;
        }

        boolean isDocumentFile = uriKind == 1;
        if (! isDocumentFile) { // If it is not a document file
            // On API 26 and higher, a media uri is swapped for its DocumentsContract uri; a null
            // result means the media item has no document form.
            if (uriKind == -1
                    && Build.VERSION.SDK_INT >= 26) { // API >= 26
                uri = MediaStore.getDocumentUri(activity, uri);
                if (uri == null) {
                    return null;
                }
            } else if (resolveFilePath
                    && filePath == null
                    && Build.VERSION.SDK_INT < 29) { // API 29 or higher contentUri cannot show a file path
                filePath = resolvePath(activity, uri, getMediaId(uri), false);
            }
        }

        // Write permission is checked on the (possibly converted) uri. A writable uri is returned
        // as is and config is not consulted.
        boolean grantedWriting = DocumentFile.fromSingleUri(activity, uri).canWrite();
        if (grantedWriting) {
            return uri;
        }

        // Resolve target uri without having to show the open file dialog
        if (filePath != null) {
            // mkdirs is passed to config so missing parent directories can be created while
            // locating the document for filePath.
            DocumentFile documentFile = config
                    .findDocumentFile(activity, null, filePath, mkdirs);
            if (documentFile.exists()) {
                return documentFile.getUri();
            }
        }
        // Reached when the uri is not writable and filePath is null or matches no document.
        throw new NetworkOnMainThreadException();
    }


    public static int getUriKind(Context context, Uri uri) {
        if (context == null || uri == null) {
            return 0;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ! scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            return 0;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            return 1;
        } else { // It is not a document file
            if (Build.VERSION.SDK_INT >= 26) { // API >= 26
                // Between API 26 and 28, only uris under the MediaStore authority are passed to
                // getDocumentUri; any other content uri is 0 without a provider call.
                if (Build.VERSION.SDK_INT < 29
                        && getMediaKind(context, uri) == 0) {
                    return 0;
                }
                try {
                    if (MediaStore.getDocumentUri(context, uri) != null) {
                        return -1;
                    } else {
                        return 0;
                    }
                } catch (IllegalArgumentException ex) {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    }


    /**
     * Returns 1 when the content uri's text contains the MediaStore authority. Returns -1, only on
     * API 29+, when MediaStore.getMediaUri maps another uri (such as a document) to a media item.
     * Returns 0 for a null uri, a non-content scheme, a null context on API 29+, or a failed
     * mapping. Below API 29 it never returns -1.
     */
    public static int getMediaKind(Context context, Uri uri) {
        if (uri != null && ContentResolver.SCHEME_CONTENT
                .equals(uri.getScheme())) {
            String uriString = uri.toString();
            if (Build.VERSION.SDK_INT < 29) { // Below API 29
                if (uriString.contains(
                        "content://" + MediaStore.AUTHORITY + "/")) {
                    return 1;
                }
            } else { // API 29 or higher
                // AUTHORITY_URI in text form is the same scheme-plus-authority prefix, without the
                // trailing slash.
                if (uriString.contains(MediaStore.AUTHORITY_URI.toString())) {
                    return 1;
                } else {
                    if (context == null) {
                        return 0;
                    }
                    try {
                        if (MediaStore.getMediaUri(context, uri) != null) {
                            return -1;
                        } else {
                            return 0;
                        }
                    } catch (IllegalArgumentException |
                             NullPointerException exc) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }


    /**
     * Returns a filesystem path only below API 29; on API 29+ it always returns null. A file uri
     * gives its own path. A media uri gives the DATA column of its row. Any other content uri
     * gives the uriToPath text, but only when a file exists at that path. getFilesInsteadOfMedia
     * only matters on API 29+.
     */
    public static String resolvePath(FragmentActivity activity,
            Uri uri, long mediaId, boolean getFilesInsteadOfMedia) {
        String filePath = null;
        if (Build.VERSION.SDK_INT < 29) { // Below API 29
            if (isFileUri(uri)) { // Normally starting with "/storage/"
                filePath = uri.getPath();
            } else { // Not file (media) uri, but maybe a document uri
                int mediaKind = getMediaKind(activity, uri);
                if (mediaKind == 0) { // It is neither a file nor a media uri
                    // uriToPath yields a volume-relative text such as DCIM/a.jpg. It is kept only
                    // if new File finds something at exactly that path, otherwise null is
                    // returned.
                    filePath = uriToPath(uri);
                    if (filePath != null && ! new File(filePath).exists()) {
                        filePath = null;
                    }
                } else {
                    if (mediaKind == -1) {
                        if (uri != null
                                && Build.VERSION.SDK_INT >= 29) { // Document/tree uri
                            Uri documentUri = null;
                            try {
                                documentUri = MediaStore.getMediaUri(activity, uri);
                            } catch (IllegalArgumentException exc) {
                                // Document tree uri is not media uri
                            }
                            if (documentUri != null) {
                                uri = documentUri;
                            }
                        }
                        if (uri == null) {
                            return null;
                        }
                    }
                    Uri queryUri = null;
                    if (uri != null) {
                        boolean valid = true;
                        // parseId reads the last path segment as a number. If it throws,
                        // Long.parseLong tries the same segment. Only when both fail is the uri
                        // marked as having no id.
                        try {
                            mediaId = ContentUris.parseId(uri);
                        } catch (Exception e1) {
                            try {
                                mediaId = Long.parseLong(uri.getLastPathSegment());
                            } catch (Exception e2) {
                                valid = false;
                            }
                        }
                        // Without an id in the uri, the given id is appended if there is one
                        if (valid || mediaId != -1) {
                            if (! valid) {
                                uri = ContentUris.withAppendedId(uri, mediaId);
                            }
                            // With getFilesInsteadOfMedia on API 29+, the row is read from the
                            // Files table of the uri's own volume using the same id; otherwise the
                            // uri is queried directly.
                            queryUri = getFilesInsteadOfMedia
                                    && Build.VERSION.SDK_INT >= 29 ? // API 29 or higher
                                    MediaStore.Files.getContentUri(MediaStore.getVolumeName(uri), mediaId) : uri;
                        }
                    }
                    if (queryUri == null) {
                        return null;
                    }
                    ContentResolver contentResolver = activity.getContentResolver();
                    if (contentResolver == null) {
                        return null;
                    }
                    // Only the DATA column is projected and only the first row is read. The
                    // try-with-resources closes the cursor even when reading fails, and an absent
                    // column leaves the path null.
                    try (Cursor cursor = contentResolver.query(queryUri,
                            new String[]{ MediaStore.MediaColumns.DATA },
                            null, null, null)) {
                        if (cursor != null && ! cursor.isClosed()
                                && cursor.moveToFirst()) {
                            int dataIndex = cursor
                                    .getColumnIndex(MediaStore.MediaColumns.DATA);
                            if (dataIndex != -1) {
                                // Column for the path of file. Ex: /storage/emulated/0/DCIM/Camera/IMG_123.jpg
                                filePath = cursor.getString(dataIndex);
                            }
                        }
                    }
                }
            }
        }
        return filePath;
    }


    /**
     * True only for a non-null uri whose scheme is exactly "file"; content uris and schemeless
     * uris give false.
     */
    public static boolean isFileUri(Uri uri) {
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null
                    && scheme.equals(ContentResolver.SCHEME_FILE)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Works on the percent-encoded text of a document uri. Example:
     * ".../document/primary%3ADCIM%2FCamera%2Fa.jpg" keeps what follows the last %3A,
     * "DCIM%2FCamera%2Fa.jpg", then turns %2F into slashes, giving "DCIM/Camera/a.jpg". A uri with
     * nothing after its last %3A gives an empty string, and a null uri throws inside the try and
     * gives null.
     */
    public static String uriToPath(Uri uri) {
        try {
            String path = uri.toString();
            String authority = "%3A";
            if (path != null && path.contains(authority)) {
                // lastIndexOf is used so only the text after the final encoded colon is kept,
                // dropping the authority and volume prefix.
                int index = path.lastIndexOf(authority) + authority.length();
                path = path.substring(index);
            }
            authority = "%2F";
            if (path != null && path.contains(authority)) {
                path = path.replace(authority, "/");
            }
            // A leading slash is stripped, so the result is always relative to its volume, never
            // absolute.
            if (path != null
                    && path.startsWith("/")) {
                path = path.substring(1);
            }
            return path;
        } catch (Exception exc) {
            return null;
        }
    }


    /**
     * Step 1 gets the destination from createFile, passing srcFilePath as createFile's path
     * argument. With replaceExistent, step 2.1 checks that source and destination are distinct and
     * throws NetworkOnMainThreadException when they match or cannot be told apart. Steps 2.2
     * onward stream the bytes. The callback always receives onCopiedOrMoved. The method returns
     * the destination uri, or null when creation, opening or copying fails.
     */
    public Uri copyFile(FragmentActivity activity, Uri srcUri, String srcFilePath,
            Uri parentUri, String parentFilePath, String destDirPath, String fileName,
            boolean replaceExistent, FileOperations.Callback callback) {
        if (srcUri == null) {
            return null;
        }
        long srcFileId = -1;
        long targetFileId = -1;
        Uri targetUri = null;
        Uri sourceUri = null;
        File sourceFile = null;
        // 1) Create destination file
        Uri destUri = createFile(activity, srcFilePath, parentUri, parentFilePath, destDirPath, fileName, replaceExistent, callback);
        if (destUri != null) {
            // 2) Copy
            boolean isFileSrc = false;
            int mediaKindSrc = 0;
            boolean isFileDest = false;
            int uriKindDest = 0;
            // Without replaceExistent, createFile throws on an existing name, so the destination
            // is always new and cannot be the source. The classification is therefore only needed
            // when replacing.
            if (replaceExistent) {
                isFileSrc = isFileUri(srcUri);
                mediaKindSrc = getMediaKind(activity, srcUri);
                isFileDest = isFileUri(destUri);
                uriKindDest = getUriKind(activity, destUri);
            }
            // mediaKindDest is computed in every case because the API 29 pending handling further
            // down also needs it.
            int mediaKindDest = getMediaKind(activity, destUri);
            File sourceFileParent = null;
            File destinationFile = null;
            File destinationFileParent = null;
            if (replaceExistent && isFileSrc) {
                sourceFile = new File(srcUri.getPath());
                if (sourceFile.exists()
                        && sourceFile.isFile()) {
                    sourceFileParent = sourceFile.getParentFile(); // Directory parent
                }
            }
            if (replaceExistent && isFileDest) {
                destinationFile = new File(destUri.getPath());
                if (destinationFile.exists()
                        && destinationFile.isFile()) {
                    destinationFileParent = destinationFile.getParentFile(); // Directory parent
                }
            }
            ContentResolver contentResolver = null;
            // 2.1) Checks
            if (replaceExistent && isFileSrc && isFileDest) { // From file to file
                if (sourceFileParent != null && sourceFileParent.exists()
                        && sourceFileParent.isDirectory()
                        && destinationFileParent != null
                        && destinationFileParent.exists()
                        && destinationFileParent.isDirectory()) {
                    String sourceParentPath = sourceFileParent.getPath();
                    String destinationParentPath = destinationFileParent.getPath();
                    if (sourceParentPath != null
                            && sourceParentPath.equals(destinationParentPath)) {
                        // Warning: The source and destination of the copy procedure are the same
                        throw new NetworkOnMainThreadException(); // To solve this manually
                    }
                }
            } else if (replaceExistent && isFileSrc && uriKindDest == 1) { // From file to document
                // File to document: the source path is mapped to a document through config, and
                // any error there counts as not found. The copy is refused when either side is
                // missing or both resolve to the same document uri.
                DocumentFile sourceDocumentFile = null;
                try {
                    sourceDocumentFile = config
                            .findDocumentFile(activity, null, sourceFile.getPath(), false);
                } catch (Exception e) {}
                DocumentFile destinationDocumentFile = DocumentFile.fromTreeUri(activity, destUri);
                if (sourceDocumentFile == null || ! sourceDocumentFile.exists()) {
                    throw new NetworkOnMainThreadException();
                }
                if (! destinationDocumentFile.exists()) {
                    throw new NetworkOnMainThreadException();
                }
                if (sourceDocumentFile.getUri().equals(destinationDocumentFile.getUri())) {
                    // Warning: The source and destination of the copy procedure are the same
                    throw new NetworkOnMainThreadException(); // To solve this manually
                }
            } else if (replaceExistent && isFileSrc && mediaKindDest == 1) { // From file to media
                if (Build.VERSION.SDK_INT >= 29) { // API 29 or higher
                    throw new NetworkOnMainThreadException(); // To solve this manually
                }
                contentResolver = activity.getContentResolver();
                // Search the source file in the media database by its path
                Uri contentUri = MediaStore.Files.getContentUri("external");
                String search = MediaStore.MediaColumns.DATA + " LIKE ?";
                String fullFilePath = "%" + sourceFile.getPath() + "%";
                String[] whereArgs = new String[]{ fullFilePath };
                srcFileId = -1;
                if (contentResolver != null && contentUri != null) {
                    try (Cursor cursor = contentResolver.query(contentUri,
                            new String[]{ MediaStore.MediaColumns._ID },
                            search, whereArgs, null)) {
                        if (cursor != null && ! cursor.isClosed()
                                && cursor.getCount() == 1
                                && cursor.moveToFirst()) {
                            int idColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                            if (idColumnIndex != -1) {
                                try {
                                    srcFileId = cursor.getLong(idColumnIndex);
                                } catch (Exception exc) {
                                    srcFileId = -1;
                                }
                            }
                        }
                    }
                }
                // The destination's id comes from its uri. Equal ids mean the same media item, and
                // an unknown id on either side is treated as unsafe to compare.
                targetFileId = getMediaId(destUri);
                if (srcFileId == -1 || targetFileId == -1
                        || srcFileId == targetFileId) {
                    // Warning: The source and destination are the same or unknown
                    throw new NetworkOnMainThreadException(); // To solve this manually
                }
            } else if (replaceExistent && mediaKindSrc == 1 && isFileDest) { // From media to file
                if (Build.VERSION.SDK_INT >= 29) { // API 29 or higher
                    throw new NetworkOnMainThreadException(); // To solve this manually
                }
                contentResolver = activity.getContentResolver();
                // Search the destination file in the media database by its path
                Uri contentUri = MediaStore.Files.getContentUri("external");
                String search = MediaStore.MediaColumns.DATA + " LIKE ?";
                String fullFilePath = "%" + destinationFile.getPath() + "%";
                String[] whereArgs = new String[]{ fullFilePath };
                targetFileId = -1;
                if (contentResolver != null && contentUri != null) {
                    try (Cursor cursor = contentResolver.query(contentUri,
                            new String[]{ MediaStore.MediaColumns._ID },
                            search, whereArgs, null)) {
                        if (cursor != null && ! cursor.isClosed()
                                && cursor.getCount() == 1
                                && cursor.moveToFirst()) {
                            int idColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                            if (idColumnIndex != -1) {
                                try {
                                    targetFileId = cursor.getLong(idColumnIndex);
                                } catch (Exception exc) {
                                    targetFileId = -1;
                                }
                            }
                        }
                    }
                }
                srcFileId = getMediaId(srcUri);
                if (srcFileId == -1 || targetFileId == -1
                        || srcFileId == targetFileId) {
                    // Warning: The source and destination are the same or unknown
                    throw new NetworkOnMainThreadException(); // To solve this manually
                }
            } else if (replaceExistent && mediaKindSrc == 1 && uriKindDest == 1) { // From media to document
                // Media to document: the source is first converted to a writable document uri,
                // which can itself throw NetworkOnMainThreadException. Both documents must exist
                // and differ.
                sourceUri = resolveDocumentUri(activity, srcUri, null, null, false, true);
                DocumentFile sourceDocumentFile = null;
                if (sourceUri != null) {
                    sourceDocumentFile = DocumentFile.fromTreeUri(activity, sourceUri);
                }
                DocumentFile destinationDocumentFile = DocumentFile.fromTreeUri(activity, destUri);
                if (sourceUri == null || sourceDocumentFile == null || ! sourceDocumentFile.exists()) {
                    throw new NetworkOnMainThreadException();
                }
                if (! destinationDocumentFile.exists()) {
                    throw new NetworkOnMainThreadException();
                }
                if (sourceDocumentFile.getUri().equals(destinationDocumentFile.getUri())) {
                    // Warning: The source and destination of the copy procedure are the same
                    throw new NetworkOnMainThreadException(); // To solve this manually
                }
            } else if (replaceExistent && mediaKindSrc == 1 && mediaKindDest == 1) { // From media to media
                srcFileId = getMediaId(srcUri);
                targetFileId = getMediaId(destUri);
                if (srcFileId == -1 || targetFileId == -1
                        || srcFileId == targetFileId) {
                    // Warning: The source and destination are the same or unknown
                    throw new NetworkOnMainThreadException(); // To solve this manually
                }
            } else if (replaceExistent) {
                throw new NetworkOnMainThreadException(); // To solve this manually
            }
            if (contentResolver == null) {
                // The resolver is fetched here unless a media branch already fetched it; stream
                // opening and the pending flag both need it.
                contentResolver = activity.getContentResolver();
            }
            // 2.2) Open streams
            InputStream inputStream = null;
            boolean isFileSrcUri = isFileUri(srcUri);
            // A file source is opened directly only when it exists and is a regular file;
            // otherwise the resolver is tried with the same uri.
            if (isFileSrcUri) { // If source is a file (not content)
                String path = srcUri.getPath(); // Ex: /storage/emulated/0/Images/wallpaper.jpg
                if (path != null) {
                    File file = new File(path);
                    if (file.exists() && file.isFile()) {
                        try {
                            inputStream = new FileInputStream(file);
                        } catch (Exception exc) {}
                    }
                }
            }
            if (inputStream == null
                    && contentResolver != null) { // Try if it is content uri
                try {
                    inputStream = contentResolver.openInputStream(srcUri);
                } catch (FileNotFoundException e) {}
            }
            // Without a source stream the method returns null. The destination created in step 1
            // is left in place.
            if (inputStream == null) {
                return null;
            }

            OutputStream outputStream = null;
            boolean isFileDestUri = isFileUri(destUri);
            if (isFileDestUri) { // If destination is a file (not content)
                String path = destUri.getPath(); // Ex: /storage/emulated/0/Images/wallpaper.jpg
                if (path != null) {
                    File file = new File(path);
                    // FileOutputStream opens an existing file from its start and truncates it, so
                    // a replaced file holds only the copied bytes.
                    if (file.exists() && file.isFile()) {
                        try {
                            outputStream = new FileOutputStream(file);
                        } catch (Exception exc) {}
                    }
                }
            }
            if (outputStream == null
                    && contentResolver != null) { // Try if it is content uri
                try {
                    outputStream = contentResolver.openOutputStream(destUri);
                } catch (FileNotFoundException e) {}
            }
            // The input stream opened above is closed before returning when no destination stream
            // could be opened.
            if (outputStream == null) {
                closeQuietly(inputStream, outputStream);
                return null;
            }
            // On API 29+, a destination of media kind -1 is mapped to its media uri. If its id
            // equals the source's id, both streams are closed and the copy is refused. parseId
            // failures on uris without a numeric end are ignored through the generic catch.
            if (Build.VERSION.SDK_INT >= 29 && contentResolver != null) {
                if (mediaKindDest == -1) { // Document tree uri
                    targetUri = MediaStore.getMediaUri(activity, destUri);
                } else {
                    targetUri = null;
                }
                try {
                    if (targetUri != null
                            && ContentUris.parseId(srcUri) == ContentUris.parseId(targetUri)) {
                        // Do not copy file to itself
                        throw new NetworkOnMainThreadException(); // To solve this manually
                    }
                } catch (NetworkOnMainThreadException nome) {
                    closeQuietly(inputStream, outputStream);
                    throw nome;
                } catch (Exception exc) {}
                // MediaUtils.setPending is called with true here and with false in the finally
                // block. Both calls use the media uri when one was found and destUri otherwise.
                MediaUtils.setPending(contentResolver, targetUri != null ?
                        targetUri : destUri, true);
            }
            boolean isCopyOk = true;
            try {
                isCopyOk = copyStream(inputStream, outputStream);
            } catch (Exception e) {
                // The copy goes on as finished
            } finally {
                // Streams are closed before the pending flag is cleared, so the flag is only
                // lifted after all data is flushed.
                closeQuietly(inputStream, outputStream);
                if (Build.VERSION.SDK_INT >= 29
                        && contentResolver != null) {
                    MediaUtils.setPending(contentResolver, targetUri != null ?
                            targetUri : destUri, false);
                }
            }
            if (! isCopyOk) {
                return null;
            }
        }
        if (srcFileId == -1) {
            srcFileId = getMediaId(srcUri);
        }
        // Uri.parse of a plain path yields a schemeless uri. It is set only when a file source was
        // inspected for replacing; otherwise sourceUri stays null or holds the document uri found
        // in the media-to-document check.
        if (sourceFile != null) {
            try {
                sourceUri = Uri.parse(sourceFile.getPath());
            } catch (Exception exc) {
                sourceUri = null;
            }
        }
        // The target id is taken from the media target uri only when the source id is unknown;
        // otherwise it is the id found during the checks, or -1.
        callback.onCopiedOrMoved(destUri != null, srcFileId,
                srcFileId == -1 && targetUri != null ? getMediaId(targetUri) : targetFileId,
                sourceUri, destUri);
        return destUri;
    }


    /**
     * Each stream is closed in its own try, so a failure closing the input still lets the output
     * be closed; nulls are skipped.
     */
    public final void closeQuietly(InputStream inputStream, OutputStream outputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception exc) {}
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception exc) {}
        }
    }


    /**
     * Reads through buffered wrappers in 512-byte chunks until read returns no bytes. The
     * try-with-resources closes both wrappers, which flushes pending output and closes the
     * underlying streams. Any exception while copying, flushing or closing yields false instead of
     * propagating.
     */
    public final boolean copyStream(InputStream inputStream, OutputStream outputStream) {
        int read;
        byte[] bytes = new byte[512 /* 8 bits * 512 = 4096 */];
        try (BufferedInputStream bufferedInputStream
                = new BufferedInputStream(inputStream);
                BufferedOutputStream bufferedOutputStream
                = new BufferedOutputStream(outputStream)) {
            while ((read = bufferedInputStream.read(bytes)) > 0) {
                bufferedOutputStream.write(bytes, 0, read);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Creates a file.<br>
     * @param destDirPath Directory path or null (if a file path is given,
     * its parent directory is used)<br>
     * @param fileName Name of the file to create
     * @param replaceExistent <code>true</code> if an existing file, if any,
     * may be used instead of failing<br><br>
     * If the file cannot be created directly, the screen to create a document
     * is opened for a manual selection and <code>null</code> is returned.
     */
    public Uri createFile(FragmentActivity activity, String path, Uri uri,
            String filePath, String destDirPath, String fileName, boolean replaceExistent,
            FileOperations.Callback callback) {
        // With no location at all there is nothing to create and nothing to offer as a starting
        // folder, so null is returned without opening the create-document screen.
        if (uri == null && path == null
                && filePath == null && destDirPath == null) {
            return null;
        }

        Uri targetUri = null;
        Uri documentUri = uri;
        String resolvedPath = null;
        String joinedPath = null;
        // Below API 29, java.io creation is tried first. Path sources are taken in order:
        // destDirPath, then the path resolved from uri, then path joined with filePath.
        // createFileInDirectory can throw OperationCanceledException here for an existing name.
        if (Build.VERSION.SDK_INT < 29) { // Below API 29
            if (destDirPath != null) { // It indicates the path
                String dirPath = destDirPath;
                targetUri = createFileInDirectory(dirPath, fileName, replaceExistent);
            } else if (uri != null) {
                resolvedPath = resolvePath(activity, uri, -1, false);
                if (resolvedPath != null) {
                    targetUri = createFileInDirectory(resolvedPath, fileName, replaceExistent);
                }
            } else if (path != null && filePath != null) {
                // Example: path "storage/emulated/0" and filePath "/DCIM" become
                // "/storage/emulated/0/" and "DCIM", giving "/storage/emulated/0/DCIM".
                String parentFilePath = path;
                if (! parentFilePath.startsWith(File.separator)) {
                    parentFilePath = File.separator + parentFilePath;
                }
                if (! parentFilePath.endsWith(File.separator)) {
                    parentFilePath = parentFilePath + File.separator;
                }
                if (filePath.startsWith(File.separator)) { // Is absolute path
                    joinedPath = parentFilePath + filePath.substring(File.separator.length());
                } else {
                    joinedPath = parentFilePath + filePath;
                }
                targetUri = createFileInDirectory(joinedPath, fileName, replaceExistent);
            }
            // When replacing, a file created outside the primary external storage path is
            // discarded here. Creation then goes through the SAF route instead, e.g. for a path on
            // another volume.
            if (targetUri != null && replaceExistent) {
                String externalPathMain = Environment.getExternalStorageDirectory().getPath();
                if (! targetUri.toString().contains(externalPathMain)) {
                    targetUri = null;
                }
            }
            if (targetUri != null) {
                // No media id is known for a freshly created file, so -1 is reported.
                callback.onCreated(true, -1, targetUri);
                return targetUri;
            }
        }
        int uriKind = 0;
        boolean isDocumentFile = false;
        if (uri != null) {
            // Any nonzero kind (document, or media with a document form) means the uri itself is
            // used; kind 0 goes through a config lookup by path.
            uriKind = getUriKind(activity, uri);
            isDocumentFile = uriKind != 0;
        }
        DocumentFile documentFile;
        if (! isDocumentFile) {
            // For config lookups, the path sources are taken in order: destDirPath, resolvedPath,
            // joinedPath, filePath, then a path derived from the uri. mkdirs is true so missing
            // directories are created.
            if (destDirPath != null) { // It indicates the path
                documentFile = config.findDocumentFile(activity, uri, destDirPath, true);
            } else if (resolvedPath != null) {
                documentFile = config.findDocumentFile(activity, uri, resolvedPath, true);
            } else if (joinedPath != null) {
                documentFile = config.findDocumentFile(activity, uri, joinedPath, true);
            } else if (filePath != null) { // It indicates the path
                documentFile = config.findDocumentFile(activity, uri, filePath, true);
            } else if (uri != null) {
                if (isFileUri(uri)) {
                    resolvedPath = uri.getPath();
                } else {
                    resolvedPath = uriToPath(uri);
                    // An empty result comes from a uri with nothing after its last %3A. For the
                    // external storage documents provider, the volume name between "/tree/" and
                    // %3A is used instead.
                    if (resolvedPath != null && resolvedPath.isEmpty()) {
                        // The content is not of a file but maybe resolved to document
                        String uriString = uri.toString();
                        if (uriString.contains("content://com.android.externalstorage.documents/")) {
                            int index = uriString.indexOf("/tree/") + "/tree/".length();
                            resolvedPath = uriString.substring(index, uriString.indexOf("%3A")); // Ex: 0B2A-12F4
                        } else {
                            resolvedPath = null;
                        }
                    }
                }
                if (resolvedPath != null) {
                    documentFile = config.findDocumentFile(activity, uri, resolvedPath, true);
                } else {
                    documentFile = null;
                }
            } else {
                documentFile = null;
            }
        } else {
            // A media uri is turned into its document uri; kind -1 only arises on API 26 and
            // higher anyway.
            if (uriKind == -1
                    && Build.VERSION.SDK_INT >= 26) { // API >= 26
                documentUri = MediaStore.getDocumentUri(activity, uri);
            }
            if (documentUri != null) {
                documentFile = DocumentFile.fromTreeUri(activity, documentUri);
            } else {
                documentFile = null;
            }
        }
        if (documentFile != null) {
            // For a file, its parent (getParentFile()) is used. Without a parent, the uri cut at its
            // last encoded slash is used. Example: ".../primary%3ADCIM%2Fa.jpg" gives
            // ".../primary%3ADCIM", and a file at the volume root, ".../primary%3Aa.jpg", gives
            // ".../primary%3A".
            if (documentFile.isFile()) {
                DocumentFile parent = documentFile.getParentFile();
                if (parent == null) {
                    String content = documentFile.getUri().toString();
                    if (documentFile.isFile()) {
                        int cut = content.lastIndexOf("%2F");
                        // The parent is the uri up to the last "%2F", or past the last "%3A"
                        documentFile = DocumentFile.fromTreeUri(
                                activity,
                                Uri.parse(content.substring(0, cut != -1 ? cut : content.lastIndexOf("%3A") + 3)));
                        if (! documentFile.isDirectory()) {
                            documentFile = null;
                        }
                    } else {
                        documentFile.isDirectory();
                        documentFile = null;
                    }
                } else {
                    documentFile = parent;
                }
            }
            if (documentFile != null &&
                    documentFile.isDirectory()) {
                // An existing entry with the same name is rejected with OperationCanceledException
                // unless replacing, in which case it is reported and returned without being
                // recreated.
                DocumentFile file = documentFile.findFile(fileName);
                if (file != null && file.exists()) {
                    if (! replaceExistent) {
                        throw new OperationCanceledException();
                    }
                    callback.onCreated(true, -1, file.getUri());
                    return file.getUri();
                }
                // The directory's uri, type flag and existence are gathered into this text, which
                // is only read in the catch below.
                String log = documentFile.getUri().toString()
                        + " " + documentFile.isDirectory()
                        + " " + documentFile.exists();
                try {
                    // A generic MIME type is passed, so the provider takes the given name as is. A
                    // null or missing result falls through to the manual screen.
                    file = documentFile.createFile("*/*", fileName);
                } catch (IllegalArgumentException e) {
                    new IllegalArgumentException(e.getMessage() + " <-> " + log);
                    return null;
                }
                if (file != null && file.exists()) {
                    callback.onCreated(true, -1, file.getUri());
                    return file.getUri();
                }
            }
        }
        // Last resort: the system create-document screen is opened, suggesting fileName. On API
        // 26+ it starts at the document uri when the given uri was of a document kind. The chosen
        // result arrives in the activity's result callback, and this method returns null.
        Intent openIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        openIntent.addCategory(Intent.CATEGORY_OPENABLE);
        openIntent.setType("*/*");
        openIntent.putExtra(Intent.EXTRA_TITLE, fileName);
        if (Build.VERSION.SDK_INT >= 26
                && isDocumentFile) { // API 26 or higher
            openIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentUri);
        }
        // runOnUiThread shows the toast directly when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaUtils.showToast(activity, R.string.gf_errorRequiereSolucionManual);
            }
        });
        activity.startActivityForResult(openIntent, 236); // requestCode: Solicitud de "crear archivo"
        return null;
    }


    /**
     * Create a file in a specific directory.
     * @param directoryPath Directory path (if it is a file, its parent
     * directory is used)
     * @param fileName Name of the file to create
     * @param replaceExistent <code>true</code> if an existing file, if any,
     * may be returned instead of failing
     */
    public final Uri createFileInDirectory(String directoryPath, String fileName,
            boolean replaceExistent) {
        if (directoryPath != null && fileName != null) {
            String dirPath;
            File dir = new File(directoryPath);
            if (dir.isFile()) {
                File parent = dir.getParentFile();
                if (parent != null
                        && parent.exists() && parent.isDirectory()) {
                    dirPath = parent.getAbsolutePath();
                } else {
                    dirPath = null;
                }
            } else {
                if (dir.exists() && dir.isDirectory()) {
                    dirPath = dir.getAbsolutePath();
                } else {
                    dirPath = null;
                }
            }
            if (dirPath != null) {
                String sufix = File.separator;
                // The separator is added only when missing, so "/storage/emulated/0/" and
                // "/storage/emulated/0" both lead to the same file path.
                boolean sufixUsed = ! dirPath.endsWith(sufix);
                String filePath = sufixUsed ?
                        dirPath + sufix : dirPath;
                filePath = filePath + fileName;
                File file = new File(filePath);
                // An existing file is returned as is when replacing, or rejected with
                // OperationCanceledException otherwise; it is never recreated.
                if (file.exists()) {
                    if (! replaceExistent) {
                        throw new OperationCanceledException();
                    }
                    return Uri.fromFile(file);
                }
                try {
                    // createNewFile returns false when the file appeared in the meantime, and it
                    // throws on permission or I/O errors; both cases give null.
                    boolean created = file.createNewFile();
                    if (created) {
                        return Uri.fromFile(file);
                    }
                } catch (Exception ex) {}
            }
        }
        return null;
    }


    /**
     * parentUri and targetFilePath go to copyFile's parentUri and parentFilePath. The source is
     * deleted only after a successful copy, with its id unknown and its path to be resolved. If
     * deletion returns false the copy stays and null is returned, and exceptions from either step
     * propagate. The callback therefore receives both onCopiedOrMoved and onDeleted.
     */
    public Uri moveFile(FragmentActivity activity, Uri srcUri, String srcFilePath,
            Uri parentUri, String targetFilePath, String targetDirectoryPath, String fileName,
            boolean replaceExistent, FileOperations.Callback callback) {
        Uri copyTargetUri = copyFile(activity, srcUri, srcFilePath, parentUri, targetFilePath, targetDirectoryPath, fileName, replaceExistent, callback);
        return copyTargetUri != null && deleteFile(activity, srcUri, -1, null, callback) ?
                copyTargetUri : null;
    }


    public final long getMediaId(Uri uri) {
        if (uri != null) {
            try {
                return ContentUris.parseId(uri);
            } catch (Exception ex2) {
                try {
                    return Long.parseLong(uri.getLastPathSegment());
                } catch (Exception ex3) {
                    return -1;
                }
            }
        } else {
            return -1;
        }
    }


}
