/*
 * Host stand-in, test side only: the device's primary shared storage under Robolectric. One folder
 * on the host stands for /storage/emulated/0. install() puts over it a stand-in for Android's media
 * provider (MediaStoreStandIn, authority "media") and one for the external storage documents
 * provider (ExternalStorageDocumentsStandIn), makes Environment's external storage directory and
 * the primary StorageVolume point at it, and lets the document tree picker be answered with a tree
 * uri of the folder (answerTreePicker).
 */
package stubs.robolectric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class PrimaryStorage {
    /** System property naming the folder, read by installFromProperty(). */
    public static final String PROPERTY = "primaryStorage";
    public static final String DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents";
    /** Root id of the primary volume; document ids are "primary:" plus the relative path. */
    public static final String ROOT_ID = "primary";

    public final File folder;
    public MediaStoreStandIn mediaStore;
    public ExternalStorageDocumentsStandIn documents;

    private PrimaryStorage(File folder) {
        this.folder = folder;
    }

    /** install() over the folder named by the system property PROPERTY. */
    public static PrimaryStorage installFromProperty() {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException("Set -D" + PROPERTY + "=<folder standing for the primary storage>");
        }
        return install(new File(path));
    }

    /**
     * Registers both providers over the folder in the running Robolectric environment, points
     * Environment.getExternalStorageDirectory() and the primary StorageVolume at it, and registers
     * a document tree picker activity so ACTION_OPEN_DOCUMENT_TREE resolves.
     */
    public static PrimaryStorage install(File folder) {
        try {
            folder = folder.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("Not a folder: " + folder);
        }
        PrimaryStorage storage = new PrimaryStorage(folder);
        Context context = RuntimeEnvironment.getApplication();

        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        // The volume list is cleared and only the primary volume is added back, so StorageManager
        // reports that single emulated volume here, whereas a device also lists any other mounted
        // volumes such as an SD card.
        shadowOf(storageManager).resetStorageVolumeList();
        shadowOf(storageManager).addStorageVolume(
                new StorageVolumeBuilder("emulated;0", folder, "Internal shared storage",
                        Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).setIsEmulated(true).build());

        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        media.exported = true;
        media.packageName = "com.android.providers.media.module";
        media.name = MediaStoreStandIn.class.getName();
        storage.mediaStore = ContentProviderController.of(new MediaStoreStandIn(storage)).create(media).get();

        // Declared as on a device: exported, granting uri permissions, behind MANAGE_DOCUMENTS.
        ProviderInfo docs = new ProviderInfo();
        docs.authority = DOCUMENTS_AUTHORITY;
        docs.exported = true;
        docs.grantUriPermissions = true;
        docs.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        docs.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        docs.packageName = "com.android.externalstorage";
        docs.name = ExternalStorageDocumentsStandIn.class.getName();
        docs.applicationInfo = new android.content.pm.ApplicationInfo();
        docs.applicationInfo.packageName = docs.packageName;
        storage.documents = ContentProviderController.of(new ExternalStorageDocumentsStandIn(storage)).create(docs).get();

        // DocumentsContract.isDocumentUri asks the package manager for documents providers.
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.addOrUpdateProvider(docs);
        packageManager.addIntentFilterForProvider(new ComponentName(docs.packageName, docs.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

        // This only registers a component and intent filter with the package manager so that
        // ACTION_OPEN_DOCUMENT_TREE resolves; no picker screen runs, and the result must be
        // supplied by answerTreePicker, unlike a device, where the user picks the folder.
        ComponentName picker = new ComponentName("com.android.documentsui",
                "com.android.documentsui.picker.PickActivity");
        packageManager.addActivityIfNotPresent(picker);
        IntentFilter pick = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(picker, pick);
        return storage;
    }

    /** Tree uri of the whole folder: content://com.android.externalstorage.documents/tree/primary%3A */
    public Uri treeUri() {
        return treeUri("");
    }

    /** Tree uri of a folder under the storage, given by its relative path ("" for the root). */
    public Uri treeUri(String relativePath) {
        return DocumentsContract.buildTreeDocumentUri(DOCUMENTS_AUTHORITY, documentId(file(relativePath)));
    }

    /**
     * Answers the document tree picker the activity started (ACTION_OPEN_DOCUMENT_TREE, also when a
     * fragment of it started the picker) as a user picking the whole storage: RESULT_OK with the
     * tree uri and the read, write, persistable and prefix grant flags. Started activities before it
     * are consumed. Returns false when no picker was started.
     */
    public boolean answerTreePicker(Activity activity) {
        return answerTreePicker(activity, "");
    }

    /** As answerTreePicker(activity), the user picking the folder at relativePath. */
    public boolean answerTreePicker(Activity activity, String relativePath) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started;
        // Each getNextStartedActivityForResult call removes the intent from the shadow's queue, so
        // intents started before the picker are dropped and cannot be read later.
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.intent.getAction())) {
                Intent result = new Intent().setData(treeUri(relativePath));
                result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
                return true;
            }
        }
        return false;
    }

    /** The file at a relative path ("DCIM/a.jpg"); "" is the folder itself. */
    public File file(String relativePath) {
        File file = relativePath.isEmpty() ? folder
                : new File(folder, relativePath).toPath().normalize().toFile();
        if (!contains(folder, file)) {
            throw new IllegalArgumentException("Outside the storage: " + relativePath);
        }
        return file;
    }

    /** Path relative to the folder with '/' separators, "" for the folder itself. */
    public String relativePath(File file) {
        String path = file.getAbsolutePath();
        String root = folder.getAbsolutePath();
        if (path.equals(root)) {
            return "";
        }
        if (!path.startsWith(root + File.separator)) {
            throw new IllegalArgumentException("Outside the storage: " + file);
        }
        return path.substring(root.length() + 1).replace(File.separatorChar, '/');
    }

    /** "primary:" plus the relative path, as the external storage provider names documents. */
    public String documentId(File file) {
        return ROOT_ID + ":" + relativePath(file);
    }

    /** The file a document id names, or null when the id is not one of this storage's. */
    public File fileForDocumentId(String documentId) {
        int colon = documentId.indexOf(':');
        if (colon < 0 || !ROOT_ID.equals(documentId.substring(0, colon))) {
            return null;
        }
        String relative = documentId.substring(colon + 1);
        File file = relative.isEmpty() ? folder
                : new File(folder, relative).toPath().normalize().toFile();
        return contains(folder, file) ? file : null;
    }

    /** True when file is dir or lies under it (as FileUtils.contains on Android). */
    public static boolean contains(File dir, File file) {
        String dirPath = dir.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
    }

    /** Mime type from the file name's extension; null when it is not a known type. */
    public static String mimeType(String name) {
        // Only the extensions listed here are known, and any other extension gives null. Android's
        // MimeTypeMap recognises many more extensions, so a file it would type comes back untyped
        // from this stub.
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "heic": return "image/heic";
            case "heif": return "image/heif";
            case "mp4": case "m4v": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "webm": return "video/webm";
            case "mkv": return "video/x-matroska";
            case "mov": return "video/quicktime";
            case "avi": return "video/avi";
            case "txt": return "text/plain";
            case "pdf": return "application/pdf";
            default: return null;
        }
    }

    /** The extension install() knows for a mime type, or null. */
    public static String extension(String mimeType) {
        switch (mimeType == null ? "" : mimeType) {
            case "image/jpeg": return "jpg";
            case "image/png": return "png";
            case "image/gif": return "gif";
            case "image/webp": return "webp";
            case "image/bmp": return "bmp";
            case "image/heic": return "heic";
            case "image/heif": return "heif";
            case "video/mp4": return "mp4";
            case "video/3gpp": return "3gp";
            case "video/webm": return "webm";
            case "video/x-matroska": return "mkv";
            case "video/quicktime": return "mov";
            case "video/avi": return "avi";
            case "text/plain": return "txt";
            case "application/pdf": return "pdf";
            default: return null;
        }
    }

    /**
     * A file of that name in dir that does not exist yet: "name.ext", else "name (1).ext",
     * "name (2).ext"... as Android names a new file whose name is taken.
     */
    public static File uniqueFile(File dir, String displayName) {
        // This checks existence only in the host folder.
        File file = new File(dir, displayName);
        int dot = displayName.lastIndexOf('.');
        String base = dot <= 0 ? displayName : displayName.substring(0, dot);
        String ext = dot <= 0 ? "" : displayName.substring(dot);
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, base + " (" + n + ")" + ext);
        }
        return file;
    }
}
