/*
 * Base activity for the gallery screens that applies the light or dark theme and, when it is the
 * task root, runs integrity and update checks before requesting storage and wallpaper permissions
 * and wiring up the SAF file manager. Copy and move requests do not run at once: they store a
 * destinationCallback, open the destination picker under request code 1423, and run when
 * onActivityResult hands back the picked uri. A name conflict shows an overwrite dialog whose only
 * effect is to set the shared overwriteMode flag, which the next operation reads. Request code 234
 * adds a picked document tree to the configured storage roots, and deletes go straight to a
 * background task with no picker.
 */
package app.gallery.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.storage.FileOperations;
import app.storage.MediaUtils;
import app.storage.SafFileManager;
import app.storage2.StorageRoot;
import app.transfer.OperationResult;
import app.transfer.OperationType;
import app.core.ui.host.GalleryHost;
import app.gallery.ui.security.checks.DeviceChecks;
import app.core.ui.security.config.SecurityConfig;
import app.core.ui.security.config.SecurityConfigFactory;
import app.util.UiUtils;
import app.permissions.PermissionEntry;
import app.permissions.PermissionHolder;
import app.permissions.PermissionOwner;
import app.permissions.PermissionRequester;
import app.permissions.PermissionResultListener;
import app.core.ui.security.update.UpdateDialogListener;
import app.gallery.mode.ThemeOption;

import es.telsarix.gestionficheros.modelo.AlmacenConfiguracionMemoriasExternasSAF;
import es.telsarix.gestionficheros.tareasAsincronas.BorrarMultiplesFicheros;
import es.telsarix.simplegallery.R;
import es.telsarix.simplegallery.SeleccionarDestino;
import es.telsarix.simplegallery.seguridad.forzarActualizaciones.ActividadForzarActualizacion;
import es.telsarix.simplegallery.seguridad.integridadIngInversa.ActividadSeguridad;

import java.util.List;
import java.util.Map;

public abstract class FileManagerActivity extends AppCompatActivity implements GalleryHost {
    /**
     * A theme assigned before onCreate is kept; otherwise onCreate picks it from the
     * activarTemaClaro preference.
     */
    public ThemeOption theme;
    /**
     * Set to the SafFileManager singleton in onCreate and cast back to SafFileManager wherever it
     * is used; copy, move and delete do nothing while it is null.
     */
    public FileOperations fileManager;
    /**
     * Pending copy or move action, kept between launching the destination picker and its 1423
     * result; cleared on every such result and on destroy, so it fires at most once.
     */
    public SeleccionarDestino.IntentCallback destinationCallback;
    /**
     * The shared SecurityConfigFactory instance, cast back to that class wherever its fields are
     * written.
     */
    public SecurityConfig securityState;
    /**
     * Receives forwarded permission results; onRequestPermissionsResult ignores results while this
     * is null.
     */
    public PermissionResultListener securityResult;
    /**
     * The PermissionRequester built in onCreate, also stored as the security config's permission
     * manager.
     */
    public PermissionHolder permissionChecker;
    /**
     * Read when a copy or move starts and reset to false after each result; only the Overwrite
     * button of a conflict dialog sets it to true. Nothing here re-runs the operation, so the
     * overwrite applies to the next one the user starts.
     */
    public boolean overwriteMode = false;


    /**
     * onCreate runs the integrity and update checks only while this returns true; it is public and
     * can be overridden.
     */
    public boolean isRootTask() {
        return isTaskRoot();
    }

    /**
     * Empty hook for subclasses to build their screen; onPermissionsGranted calls it.
     */
    public void initializeViewer() {}

    /**
     * onCreate calls this when the storage and wallpaper permissions are already held.
     */
    public void onPermissionsGranted() {
        initializeViewer();
    }

    /**
     * Order matters: theme before super.onCreate, then the integrity and update checks, then
     * permissions, and last the file manager's init. A forced update returns before the permission
     * step, so fileManager stays null and initializeViewer does not run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The boolean preference picks CLARO when true and OSCURO when false or absent.
        if (prefs != null && theme == null) {
            theme = prefs.getBoolean("activarTemaClaro", false) ? ThemeOption.CLARO : ThemeOption.OSCURO;
        }
        // setTheme has to come before super.onCreate so the window and views are created with the
        // chosen theme.
        setTheme(theme.themeRes);

        super.onCreate(savedInstanceState);
        // Shared singleton; the root-task block below rewrites its signature, installer flag and
        // download dir on each creation.
        securityState = SecurityConfigFactory.instance;

        // isTaskRoot is true only for the first activity of the task, so screens opened on top of
        // it skip these checks.
        if (isRootTask()) {
            SecurityConfigFactory config = (SecurityConfigFactory) securityState;
            config.updating = true;
            if (!config.signatureSet) {
                config.packageSignature = "CjMxRbUcFLzsOVXFu+qc7u+rclWkyAFbDZY0o8RrzyA=";
            }
            config.signatureSet = true;
            config.packageSignature = "CjMxRbUcFLzsOVXFu+qc7u+rclWkyAFbDZY0o8RrzyA=";
            config.checkInstaller = true;
            config.trustedDownloadDir = null;
            config.updating = false;

            // Integrity check: an untrusted installation is sent to the security screen
            Context appContext = getApplicationContext();
            // Trusted only if all five checks pass: expected signature, expected installer, no
            // debugger attached, not a debuggable build and not an emulator; && stops at the first
            // check that fails.
            boolean trusted = DeviceChecks.checkSignature(appContext, "CjMxRbUcFLzsOVXFu+qc7u+rclWkyAFbDZY0o8RrzyA=")
                    && DeviceChecks.checkInstaller(appContext) && !DeviceChecks.isDebuggerAttached()
                    && !DeviceChecks.isDebuggable(appContext) && !DeviceChecks.isEmulator();
            PermissionResultListener result;
            // Extras carry only settings that differ from the defaults: the download dir when set,
            // the signature when non-null, and the installer flag only when false. With the values
            // just written (signature set, checkInstaller true, dir null), the bundle holds only
            // msssa_firmaPaquete.
            if (!trusted) {
                String signature = config.packageSignature;
                boolean checkInstaller = config.checkInstaller;
                Uri downloadDir = config.trustedDownloadDir;
                Bundle extras;
                if (downloadDir != null) {
                    extras = new Bundle();
                    extras.putParcelable("msssa_DirDescargaAppFFiableMS", downloadDir);
                } else {
                    extras = null;
                }
                if (signature != null) {
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    extras.putString("msssa_firmaPaquete", signature);
                }
                if (!checkInstaller) {
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    extras.putBoolean("msssa_flagComprobarInstalador", checkInstaller);
                }
                UiUtils.startActivityClearTop(this, ActividadSeguridad.class, extras);
                // No permission request is made on this path, so no listener is kept.
                result = null;
            } else {
                // Keeps the listener returned for the request so later permission results reach
                // it.
                result = ((PermissionRequester) config.permissionManager).requestMissing(this);
            }
            securityResult = result;
        }

        if (isRootTask()) {

            // Past the first date an update is recommended, past the second one it is forced
            if (MediaUtils.isDateExpired(7, 4, 2022)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.temaCustomDialogos);
                builder.setTitle(R.string.msssa_actualizarApp);
                builder.setMessage(R.string.msssa_recomendacionActualizarApp);
                builder.setPositiveButton(getString(R.string.msssa_actualizarApp), new UpdateDialogListener(null, this));
                // show is called only while the activity is not finishing, and any exception it
                // throws is dropped, so the update prompt can never crash onCreate.
                final Dialog d = builder.create();
                try {
                    if (!isFinishing())
                        d.show();
                } catch (Exception ex) {
                }
            }

            // When this holds, the update screen is opened and onCreate returns before any
            // permission or file manager setup.
            boolean forceUpdate = MediaUtils.isDateExpired(16, 4, 2022);
            if (forceUpdate) {
                UiUtils.startActivityClearTop(this, ActividadForzarActualizacion.class, null);
            }

            if (forceUpdate) {
                return;
            }
        }

        // Storage read and write plus wallpaper, registered together under request code 19.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER};
        SecurityConfigFactory securityConfig = (SecurityConfigFactory) securityState;
        PermissionRequester requester = new PermissionRequester();
        securityConfig.permissionManager = requester;
        permissionChecker = requester;
        PermissionOwner owner = new PermissionHostActivity(this);
        PermissionEntry entry = new PermissionEntry(owner, permissions);
        // The entry is registered before the check and removed again when everything is already
        // granted, so only a request still pending stays in the map.
        requester.requests.put(19, entry);
        boolean permissionsGranted = requester.isGranted(this, 19);
        if (permissionsGranted) {
            requester.requests.remove(Integer.valueOf(19));
        }
        // The viewer built by onPermissionsGranted reads the file manager at once.
        fileManager = SafFileManager.instance;
        if (permissionsGranted) {
            onPermissionsGranted();
        } else {
            // Asks for the missing permissions; the listener kept here receives the system's
            // answer through onRequestPermissionsResult.
            securityResult = ((PermissionRequester) permissionChecker).requestMissing(this);
        }

        SafFileManager manager = SafFileManager.instance;
        fileManager = manager;
        // init needs the manager's context, storage and preferences all set. If any is missing,
        // init is retried once after 500 ms on this thread's looper, with only fileManager checked
        // again, not these three fields.
        if (manager.appContext != null && manager.storage != null && manager.preferences != null) {

            manager.init(this, this);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (fileManager != null)
                        ((SafFileManager) fileManager).init(FileManagerActivity.this, FileManagerActivity.this);
                }
            }, 500);
        }
    }


    /**
     * Stores a callback and opens the destination picker; the copy itself runs in deliver when
     * onActivityResult receives 1423. The map's keys are the source uris and the map goes to
     * copyOrMoveMultiple unchanged. When fileManager is null, nothing happens and callback is
     * never called.
     */
    @Override
    public void copyElements(final Map<Uri, Long> map, final FileOperations.Callback callback) {

        // Any callback left from an earlier unfinished pick is dropped first.
        destinationCallback = null;
        if (fileManager != null) {
            destinationCallback = new SeleccionarDestino.IntentCallback() {
                @Override
                public void deliver(Intent clientIntent) {

                    if (fileManager == null)
                        return;

                    String urlDestinoRelativo = null;
                    String uriDestinoRelativo = null;
                    String volumeName = null;
                    Uri uriDestinoAbsoluto = clientIntent.getData();
                    // A result without a data uri ends here without calling callback.
                    if (uriDestinoAbsoluto == null)
                        return;

                    // The extra defaults to true, so only a result that explicitly marks a non-SAF
                    // destination gets the volume name, relative path and data path; SAF
                    // destinations pass all three as null.
                    if (!clientIntent.getBooleanExtra("dsFdesdeSAF", true)) {

                        // MediaStore.getVolumeName exists only from API 29 (Q); on older versions
                        // volumeName stays null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            volumeName = MediaStore.getVolumeName(uriDestinoAbsoluto);
                        }

                        ContentResolver cr = getContentResolver();
                        uriDestinoRelativo = MediaUtils.getRelativePath(cr, uriDestinoAbsoluto);
                        urlDestinoRelativo = MediaUtils.getDataPath(cr, uriDestinoAbsoluto);
                    }

                    // Captured here, so the flag's value when the copy starts is the one that
                    // counts.
                    boolean sobrescribir = overwriteMode;
                    ((SafFileManager) fileManager).copyOrMoveMultiple(FileManagerActivity.this, map, OperationType.COPIAR_ELEMENTOS, volumeName, uriDestinoAbsoluto, uriDestinoRelativo, urlDestinoRelativo, sobrescribir, new FileOperations.Callback() {
                        @Override
                        public void onResult(OperationResult operationResult, List<Uri> success) {

                            // On a name conflict callback is not told yet: Overwrite only sets the
                            // flag, while Cancel reports CONFLICTO_NOMBRE with the uris that did
                            // succeed.
                            if (operationResult == OperationResult.CONFLICTO_NOMBRE) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.this, R.style.temaCustomDialogos);
                                builder.setTitle(R.string.repetirOperacionConSobrescritura);
                                builder.setMessage(R.string.repetirOperacionConSobrescrituraDetalles);
                                AlertDialog.Builder cdialog = builder.setPositiveButton(R.string.sobrescribir, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        MediaUtils.showToast(FileManagerActivity.this, R.string.modoSobrescribirActivado);
                                        overwriteMode = true;
                                    }
                                });
                                cdialog = cdialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        MediaUtils.showToast(FileManagerActivity.this, R.string.gf_conflictoNombre);
                                        callback.onResult(OperationResult.CONFLICTO_NOMBRE, success);
                                    }
                                });
                                cdialog.setIcon(R.drawable.alerta);
                                AlertDialog dialog = cdialog.create();
                                MediaUtils.showDialog(FileManagerActivity.this, dialog);
                            } else {
                                // Any other result, EXITO included, goes to the caller unchanged.
                                callback.onResult(operationResult, success);
                            }
                            // This runs as soon as the dialog is shown, before any click. An
                            // Overwrite choice made afterwards therefore survives until the next
                            // result.
                            overwriteMode = false;
                        }

                        @Override
                        public void onCopiedOrMoved(boolean movedOk, long wantedCount, long totalMovedSize, Uri target, Uri source) {

                            // Progress, create and delete events pass straight through to the
                            // caller's callback.
                            callback.onCopiedOrMoved(movedOk, wantedCount, totalMovedSize, target, source);
                        }

                        @Override
                        public void onCreated(boolean copiedOk, long copiedCount, Uri target) {

                            callback.onCreated(copiedOk, copiedCount, target);
                        }

                        @Override
                        public void onDeleted(boolean movedOk, long movedCount, Uri source) {

                            callback.onDeleted(movedOk, movedCount, source);
                        }
                    });
                }
            };

            // 1423 is the code onActivityResult matches to run destinationCallback.
            Intent intent = new Intent(this, SeleccionarDestino.class);
            startActivityForResult(intent, 1423);
        }
    }

    /**
     * Same picker-and-callback flow as copyElements; the only difference is
     * OperationType.MOVER_ELEMENTOS passed to copyOrMoveMultiple.
     */
    @Override
    public void moveElements(final Map<Uri, Long> map, final FileOperations.Callback callback) {

        destinationCallback = null;
        if (fileManager != null) {
            destinationCallback = new SeleccionarDestino.IntentCallback() {
                @Override
                public void deliver(Intent clientIntent) {

                    if (fileManager == null)
                        return;

                    String urlDestinoRelativo = null;
                    String uriDestinoRelativo = null;
                    String volumeName = null;
                    Uri uriDestinoAbsoluto = clientIntent.getData();
                    if (uriDestinoAbsoluto == null)
                        return;

                    if (!clientIntent.getBooleanExtra("dsFdesdeSAF", true)) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            volumeName = MediaStore.getVolumeName(uriDestinoAbsoluto);
                        }

                        ContentResolver cr = getContentResolver();
                        uriDestinoRelativo = MediaUtils.getRelativePath(cr, uriDestinoAbsoluto);
                        urlDestinoRelativo = MediaUtils.getDataPath(cr, uriDestinoAbsoluto);
                    }

                    boolean sobrescribir = overwriteMode;
                    ((SafFileManager) fileManager).copyOrMoveMultiple(FileManagerActivity.this, map, OperationType.MOVER_ELEMENTOS, volumeName, uriDestinoAbsoluto, uriDestinoRelativo, urlDestinoRelativo, sobrescribir, new FileOperations.Callback() {
                        @Override
                        public void onResult(OperationResult operationResult, List<Uri> success) {

                            // Same conflict handling as in copyElements: Overwrite sets the flag
                            // for the next move, Cancel reports CONFLICTO_NOMBRE.
                            if (operationResult == OperationResult.CONFLICTO_NOMBRE) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.this, R.style.temaCustomDialogos);
                                builder.setTitle(R.string.repetirOperacionConSobrescritura);
                                builder.setMessage(R.string.repetirOperacionConSobrescrituraDetalles);
                                AlertDialog.Builder cdialog = builder.setPositiveButton(R.string.sobrescribir, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        MediaUtils.showToast(FileManagerActivity.this, R.string.modoSobrescribirActivado);
                                        overwriteMode = true;
                                    }
                                });
                                cdialog = cdialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        MediaUtils.showToast(FileManagerActivity.this, R.string.gf_conflictoNombre);
                                        callback.onResult(OperationResult.CONFLICTO_NOMBRE, success);
                                    }
                                });
                                cdialog.setIcon(R.drawable.alerta);
                                AlertDialog dialog = cdialog.create();
                                MediaUtils.showDialog(FileManagerActivity.this, dialog);
                            } else {
                                callback.onResult(operationResult, success);
                            }
                            // As in copyElements, this reset runs once the dialog is shown, before
                            // the user picks a button.
                            overwriteMode = false;
                        }

                        @Override
                        public void onCopiedOrMoved(boolean movedOk, long wantedCount, long totalMovedSize, Uri target, Uri source) {

                            callback.onCopiedOrMoved(movedOk, wantedCount, totalMovedSize, target, source);
                        }

                        @Override
                        public void onCreated(boolean copiedOk, long copiedCount, Uri target) {

                            callback.onCreated(copiedOk, copiedCount, target);
                        }

                        @Override
                        public void onDeleted(boolean movedOk, long movedCount, Uri source) {

                            callback.onDeleted(movedOk, movedCount, source);
                        }
                    });
                }
            };

            Intent intent = new Intent(this, SeleccionarDestino.class);
            startActivityForResult(intent, 1423);
        }
    }

    /**
     * Deletes without a picker or conflict dialog by running a BorrarMultiplesFicheros task; when
     * fileManager is null nothing runs and callback is never called.
     */
    @Override
    public void deleteElements(Map<Uri, Long> map, FileOperations.Callback callback) {

        if (fileManager != null) {
            BorrarMultiplesFicheros tarea = new BorrarMultiplesFicheros(this, (SafFileManager) this.fileManager, OperationType.BORRAR_ELEMENTOS, map, null);
            // The callback is attached before execute so the task already holds it when it
            // reports.
            tarea.callback = callback;
            tarea.execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 234 adds a picked document tree as a storage root, 235 and 236 are consumed without any
        // action, 1423 delivers a picked destination, and any other code goes to the superclass.
        switch (requestCode) {
            case 234:
                if (resultCode == RESULT_OK) {

                    // Stays false unless the tree ends up added or replacing a root; that picks
                    // the toast shown at the end.
                    boolean ok = false;
                    Uri uri = intent.getData();
                    SafFileManager manager = (SafFileManager) fileManager;

                    if (uri != null) {
                        app.storage.saf.SafFileManager store = manager.storage;
                        if (store != null) {
                            AlmacenConfiguracionMemoriasExternasSAF config = store.config;
                            if (config != null) {
                                String newRoot = uri.toString();
                                boolean discarded = false;
                                boolean replaced = false;
                                // Containment is tested at folder boundaries, and only the first
                                // matching root in list order counts. A tree inside an existing
                                // root is discarded. A tree enclosing one replaces that root's uri
                                // and keeps its index.
                                for (StorageRoot root : config.memories) {
                                    String existingRoot = root.uri.toString();
                                    // Already covered by a configured root
                                    if (isWithin(newRoot, existingRoot)) {
                                        discarded = true;
                                        break;
                                    }
                                    // The selected tree contains a configured root, which it replaces
                                    if (isWithin(existingRoot, newRoot)) {
                                        // Only the uri changes, so the root keeps its index and
                                        // its place in the list.
                                        root.uri = uri;
                                        replaced = true;
                                        break;
                                    }
                                }
                                if (!discarded) {
                                    if (!replaced)
                                        config.memories.add(new StorageRoot(uri));
                                    // Marks the configuration as changed; a discarded tree leaves
                                    // it unchanged.
                                    config.dirty = true;
                                    ok = true;
                                }
                            }
                            try {
                                // Taken even when the tree was discarded or no config exists, so
                                // this app keeps read and write access to the tree across
                                // restarts; a failure is ignored.
                                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } catch (Exception ex) {
                            }
                        }
                    }

                    MediaUtils.showToast(this, ok ? R.string.gf_reintentarTrasSeleccion : R.string.gf_errorConfiguarRaizMemoriaDescartada);
                }
                break;
            case 235:
                break;
            case 236:
                break;
            case 1423:
                // The callback is cleared whatever the outcome, so a cancelled
                // pick cannot fire it later.
                if (resultCode == RESULT_OK && intent != null) {
                    if (destinationCallback != null)
                        destinationCallback.deliver(intent);
                }
                destinationCallback = null;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;

        }
    }

    /**
     * Whether the tree uri is the root's own or one of a folder below it: after the root's text
     * comes an encoded slash, unless the root is a volume's (ending in the encoded colon).
     */
    static boolean isWithin(String tree, String root) {
        // Example: root …/tree/primary%3ADCIM matches …/tree/primary%3ADCIM%2FCamera but not
        // …/tree/primary%3ADCIM2, since the character after the root is not %2F. A volume root
        // …/tree/primary%3A already ends in %3A, so it matches every tree on that volume.
        return tree.equals(root) || tree.startsWith(root.endsWith("%3A") ? root : root + "%2F");
    }

    @Override
    public void onRestart() {

        super.onRestart();
    }

    /**
     * Drops the pending destination callback and the permission listener so neither runs after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {

        destinationCallback = null;
        securityResult = null;
        super.onDestroy();
    }

    /**
     * Results go to securityResult first; the superclass is called only when that returns true,
     * and never while the listener is null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (securityResult != null)
            if (securityResult.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
    }

}
