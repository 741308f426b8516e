/*
 * Wraps app.storage.saf.SafFileManager for single delete, create and copy/move requests issued
 * from a FragmentActivity, turning outcomes into toasts, media-scanner notifications and
 * Callback.onResult codes. A shared static instance holds the preference store, the underlying
 * storage manager and the application context, which init must fill before any operation touches
 * storage. A SecurityException opens a three-step help dialog chain that ends in the document-tree
 * picker, while name conflicts escape as OperationCanceledException or a substituted
 * NetworkOnMainThreadException that callers must catch. Batch copy/move runs in a
 * CopiarMoverMultiplesFicheros task, and two helpers derive a display name or a storage path from
 * a URI.
 */
package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.NetworkOnMainThreadException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.os.OperationCanceledException;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import app.dialog.HelpDialogDismissListener;
import app.dialog.HelpDialogNextListener;
import app.storage.saf.PreferenceStore;
import app.transfer.OperationResult;
import app.transfer.OperationType;

import es.telsarix.gestionficheros.modelo.AlmacenConfiguracionMemoriasExternasSAF;
import es.telsarix.gestionficheros.tareasAsincronas.CopiarMoverMultiplesFicheros;
import es.telsarix.simplegallery.R;
import es.telsarix.utils.ConsejoUso;

import java.util.Map;

/**
 * Single-element SAF operations on top of saf.SafFileManager; outcomes surface as toasts and, for delete
 * and copy/move, as one onResult call.
 */
public class SafFileManager implements FileOperations {

    /**
     * These three fields are null until init creates them; every operation dereferences storage
     * and so depends on init having run first.
     */
    public PreferenceStore preferences;
    public app.storage.saf.SafFileManager storage;
    public Context appContext;

    /**
     * Created eagerly at class load; volatile makes a replaced instance visible to other threads.
     */
    public static volatile SafFileManager instance = new SafFileManager();

    /**
     * A null URI does nothing; otherwise the legacy scan broadcast is sent through the application
     * context, and MediaScannerConnection is also asked to scan the URI's path string.
     */
    public static void notifyMediaScanner(final Context context, final Uri file) {
        if (file != null) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(file);
            context.getApplicationContext().sendBroadcast(mediaScanIntent);
        }

        if (file != null) {
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
        }
    }

    /**
     * Deletion is delegated with rootUri and id; true brings a success toast, a media-scanner
     * notification for rootUri and EXITO, false brings an error toast and ERROR, so on the normal
     * path onResult fires once before returning.
     */
    public boolean deleteElement(final FragmentActivity activity, final Uri rootUri, final long id, final String uri, final Callback callback) {
        try {
            boolean result = this.storage.deleteFile(activity, rootUri, id, null, callback);

            OperationResult operationResult = null;
            if(result) {
                MediaUtils.showToast(activity, R.string.gf_elementoSeleccionadoBorradoCorrectamente);
                notifyMediaScanner(activity, rootUri);
                operationResult = OperationResult.EXITO;
            }
            else {
                MediaUtils.showToast(activity, R.string.gf_errorOperarElementoSeleccionado);
                operationResult = OperationResult.ERROR;
            }

            callback.onResult(operationResult, null);

            return result;
        }
        catch(SecurityException se) {
            // The help dialogs must be built on the UI thread because this method may run on a
            // worker thread; the caller still gets FALTAN_PERMISOS and a false return.
            activity.runOnUiThread(() -> showUsageTips(activity));
            callback.onResult(OperationResult.FALTAN_PERMISOS, null);
        } catch(NetworkOnMainThreadException nomte) {
            // Rethrown so the generic catch below does not swallow it; it propagates to the caller
            // unchanged.
            throw nomte;
        } catch(Exception e) {
            showError(activity, callback);
        }

        return false;
    }

    public Uri createElement(final FragmentActivity activity, final String mimetype, final Uri objective, final String volumeName, final String root, final String name, final boolean renameIfExists, final Callback callback) {
        try {
            // Only objective, name, renameIfExists and callback reach the storage layer; on
            // success nothing is reported through onResult, and the new URI is returned directly.
            Uri result = this.storage.createFile(activity, null, objective, null, null, name, renameIfExists, callback);

            if(result == null) {
                MediaUtils.showToast(activity, R.string.gf_errorOperarElementoSeleccionado);
            }

            return result;
        }
        catch(SecurityException se) {
            // Unlike delete, a permission failure here shows the help dialogs but sends no
            // onResult; the method falls through and returns null.
            activity.runOnUiThread(() -> showUsageTips(activity));
        } catch(NetworkOnMainThreadException cannotOpenException) {
            throw cannotOpenException;
        } catch(OperationCanceledException conflict) {
            // With renameIfExists false the original OperationCanceledException propagates
            // instead, so callers must handle both exception types for a name conflict.
            if(renameIfExists) {
                // Conflicto de nombre: se avisa al llamante con esta excepción
                throw new NetworkOnMainThreadException();
            }
            else {
                throw conflict;
            }
        } catch(Exception e) {
            showError(activity, callback);
        }

        return null;
    }

    public final Uri copyOrMoveElement(final FragmentActivity activity, final Uri source, final String sourceFilePath, final Uri objective, final String parentFilePath, final String destDirPath, final String name, final boolean renameIfExists, final OperationType operation, final Callback callback) {

        Uri result = null;

        try {
            // Only COPIAR_ELEMENTO and MOVER_ELEMENTO do anything; any other operation returns
            // null with no toast, callback or scan.
            if(operation == OperationType.COPIAR_ELEMENTO) {
                result = this.storage.copyFile(activity, source, sourceFilePath, objective, parentFilePath, destDirPath, name, renameIfExists, callback);
            }
            else if(operation == OperationType.MOVER_ELEMENTO) {
                result = this.storage.moveFile(activity, source, sourceFilePath, objective, parentFilePath, destDirPath, name, renameIfExists, callback);
            }
            else {
                return null;
            }

            if(result == null) {
                MediaUtils.showToast(activity, R.string.gf_errorOperarElementoSeleccionado);
            }
            else {
                // The success toast text comes from the operation itself, and a move also rescans
                // the source URI so the vacated location is refreshed.
                MediaUtils.showToast(activity, operation.doneRes);
                if (operation == OperationType.MOVER_ELEMENTO) {
                    notifyMediaScanner(activity, source);
                }
            }

            // A null result from the storage layer maps to ERROR, anything else to EXITO.
            callback.onResult(result == null ? OperationResult.ERROR : OperationResult.EXITO, null);

            return result;
        } catch(SecurityException se) {
            activity.runOnUiThread(() -> showUsageTips(activity));
            callback.onResult(OperationResult.FALTAN_PERMISOS, null);
        } catch(OperationCanceledException conflict) {

            // CONFLICTO_NOMBRE is reported only on the renameIfExists path, right before the
            // substitute exception is thrown; the other path rethrows without any callback.
            if(renameIfExists) {
                // Conflicto de nombre: se avisa al llamante con esta excepción
                callback.onResult(OperationResult.CONFLICTO_NOMBRE, null);
                throw new NetworkOnMainThreadException();
            }
            else {
                throw conflict;
            }
        } catch(NetworkOnMainThreadException cannotOpenException) {
            throw cannotOpenException;
        } catch(Exception e) {
            showError(activity, callback);
        } finally {
            // Notificar a MediaScanner
            if(result != null) {
                notifyMediaScanner(activity, result);
            }
        }

        return null;
    }

    public final void copyOrMoveMultiple(final FragmentActivity activity, final Map<Uri, Long> files, final OperationType mode, final String volumeName, final Uri destinationUri, final String relativePath, final String dataPath, final boolean renameIfExists, final Callback callback) {
        // The task receives this manager and all batch parameters; the callback is assigned before
        // execute so the task sees it, and results arrive asynchronously after this method
        // returns.
        CopiarMoverMultiplesFicheros task = new CopiarMoverMultiplesFicheros(activity, this, mode, files, volumeName, destinationUri, relativePath, dataPath, renameIfExists);
        task.callback = callback;
        task.execute();
    }

    /**
     * For content URIs the provider's DISPLAY_NAME from the first row wins; a failing query is
     * swallowed and the cursor is always closed.
     */
    public String getDisplayName(final Context context, final Uri file) {
        Context ctx = context.getApplicationContext();
        String name = null;
        if("content".equals(file.getScheme())) {
            Cursor cursor = null;
            ContentResolver resolver = ctx.getContentResolver();

            if(resolver != null) {
                try {
                    cursor = resolver.query(file, null, null, null, null);
                } catch (Exception e) {
                    // No dejar que la app se cierre
                }
            }

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        // Fallback takes the text after the last slash of the URI path, e.g. /DCIM/Camera/a.jpg
        // gives a.jpg; a URI with no path yields null.
        if(name == null) {
            name = file.getPath();
            if(name != null) {
                int cut = name.lastIndexOf('/');
                if (cut != -1) {
                    name = name.substring(cut + 1);
                }
            }
        }

        return name;
    }

    /**
     * Only document URIs from the external-storage provider produce a path; every other URI
     * returns null.
     */
    public String getStoragePath(final Context context, final Uri uri) {
        String path = null;

        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                // A primary document id such as primary:DCIM/Camera becomes the external storage
                // directory plus /DCIM/Camera/, and a bare primary id gives just the directory
                // plus a slash.
                if ("primary".equalsIgnoreCase(type)) {
                    path = Environment.getExternalStorageDirectory() + "/";
                    path += (split.length > 1 ? (split[1]+"/") : "");
                } else {
                    // Other volumes keep their id as a path segment: ABCD-1234:Pictures becomes
                    // storage/ABCD-1234/Pictures, with no leading slash or trailing slash.
                    path = "storage/" + docId.replace(":", "/");
                }
            }
        }

        return path;
    }

    /**
     * Repeated calls are cheap: existing preferences, storage and context are kept. When storage
     * already exists, its configuration store is instead registered as an observer of the new
     * owner's lifecycle, which requires that owner to be a ComponentActivity or the cast throws.
     */
    public void init(final Context context, final LifecycleOwner activity) {
        if(this.preferences == null) {
            this.preferences = new PreferenceStore();
        }

        if(this.storage == null) {
            this.storage = new app.storage.saf.SafFileManager(context, activity, this.preferences);
        }
        else {
            AlmacenConfiguracionMemoriasExternasSAF storageConfigStore = this.storage.config;
            if(storageConfigStore != null && activity != null) {
                ((ComponentActivity)activity).getLifecycle().addObserver(storageConfigStore);
            }
        }

        if(this.appContext == null) {
            this.appContext = context.getApplicationContext();
        }
    }

    /**
     * Shared failure path: an error toast plus ERROR reported through the callback, which
     * therefore must not be null.
     */
    public final void showError(final FragmentActivity activity, final Callback callback) {
        MediaUtils.showToast(activity, R.string.gf_errorOperarElementoSeleccionado);
        callback.onResult(OperationResult.ERROR, null);
    }

    public void showUsageTips(FragmentActivity activity) {
        // The third image depends on API level, while the three texts are fixed; imagenes and
        // textos are read with the same index and must stay the same length.
        final int[] imagenes = {
                R.drawable.gf_saf1,
                R.drawable.gf_saf2,
                android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        ? R.drawable.gf_saf3
                        : R.drawable.gf_saf3q
        };

        final int[] textos = {
                R.string.gf_saf1,
                R.string.gf_saf2,
                R.string.gf_saf3
        };

        // Nothing is built for a missing or finishing activity, since dialogs cannot be shown on
        // it.
        if(activity == null || activity.isFinishing()) return;
        LayoutInflater inflater = LayoutInflater.from(activity);
        final Resources recursos = activity.getResources();
        try {
            final int numConsejos = imagenes.length;
            final ConsejoUso[] consejos = new ConsejoUso[numConsejos];

            DialogInterface.OnClickListener listenerFinal = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openDocumentTree(activity);
                }
            };

            // Each tip gets its own builder with the tips theme, image and text; a missing text
            // view just leaves the text unset.
            for(int i = 0; i < numConsejos; i++) {
                consejos[i] = new ConsejoUso(new AlertDialog.Builder(activity, R.style.ut_temaConsejosUso), inflater, recursos, activity);
                consejos[i].tipImageResId = imagenes[i];
                TextView mensaje = consejos[i].tipText;
                if (mensaje != null) {
                    mensaje.setText(textos[i]);
                }
            }

            // Every tip but the last gets a next-labelled button tied to its index, and the last
            // gets an open-labelled button whose listener receives listenerFinal, which launches
            // the document-tree picker.
            for(int i = 0; i < numConsejos-1; i++) {
                consejos[i].dialogBuilder.setPositiveButton(R.string.ut_siguiente, new HelpDialogNextListener(consejos, i, activity));
            }
            consejos[numConsejos-1].dialogBuilder.setPositiveButton(R.string.ut_abrir, new HelpDialogDismissListener(consejos, listenerFinal));

            // Only the first tip is shown here; any failure while building or showing is ignored.
            consejos[0].showDialog(activity);
        } catch(Exception un_error) {
        }
    }

    public static void openDocumentTree(FragmentActivity activity) {
        if(activity == null || activity.isFinishing()) {
            // With a null activity showToast does nothing, so the only effect is returning early.
            MediaUtils.showToast(activity, R.string.gf_errorNoEsperadoContactaDesarrollador);
            return;
        }

        Intent intent = null;

        // From Android Q the intent comes from the primary storage volume; without a
        // StorageManager, or on older versions, the generic ACTION_OPEN_DOCUMENT_TREE intent is
        // used.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager strgManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
            if(strgManager != null) {
                StorageVolume volume = strgManager.getPrimaryStorageVolume();
                intent = volume.createOpenDocumentTreeIntent();
            }
        }

        if(intent == null) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        }

        // Read, write and persistable grants are requested so that permission to the chosen tree
        // can be taken and kept.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // The chosen tree is delivered to the activity's onActivityResult under request code
            // 234; if no app can handle the intent, an error toast is shown instead.
            activity.startActivityForResult(intent, 234);
            return;
        }
        MediaUtils.showToast(activity, R.string.gf_errorNoEsperadoContactaDesarrollador);
    }
}
