/*
 * Receives the result of the destination picker and moves the element at uri, under fileName, into
 * the chosen folder through the activity's file manager. A clash that surfaces as
 * OperationCanceledException opens a dialog that either turns on overwrite mode or reports
 * CONFLICTO_NOMBRE to the callback; overwrite mode is reset after every attempt.
 */
package app.gallery.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.OperationCanceledException;

import app.storage.FileOperations;
import app.storage.MediaUtils;
import app.storage.SafFileManager;
import app.transfer.OperationResult;
import app.transfer.OperationType;
import es.telsarix.simplegallery.R;
import es.telsarix.simplegallery.SeleccionarDestino;

/**
 * Mueve el elemento al destino elegido en SeleccionarDestino.
 */
public class MoveDestinationListener implements SeleccionarDestino.IntentCallback {
    public final FileManagerActivity activity;
    public final Uri uri;
    public final String fileName;
    public final FileOperations.Callback callback;

    public MoveDestinationListener(FileManagerActivity activity, Uri uri, String fileName, FileOperations.Callback callback) {
        super();
        this.activity = activity;
        this.uri = uri;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    public void deliver(Intent intentSeleccionarDestino) {
        // Without a file manager, or without a destination in the intent data, nothing happens and
        // the callback is not called.
        if (activity.fileManager != null) {
            Uri uriDestinoReplicar = intentSeleccionarDestino.getData();
            if (uriDestinoReplicar != null) {
                // Passes the activity's current overwriteMode along with the MOVER_ELEMENTO
                // operation type.
                try {
                    ((SafFileManager) activity.fileManager).copyOrMoveElement(
                            activity,
                            uri,
                            null,
                            uriDestinoReplicar,
                            null,
                            null,
                            fileName,
                            activity.overwriteMode,
                            OperationType.MOVER_ELEMENTO,
                            callback);
                } catch (OperationCanceledException e) {
                    // Reached when the move throws OperationCanceledException. The user can turn on overwrite mode
                    // or cancel.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.temaCustomDialogos);
                    builder.setTitle(R.string.repetirOperacionConSobrescritura);
                    builder.setMessage(R.string.repetirOperacionConSobrescrituraDetalles);
                    // The dialog is answered after the finally block below has already reset
                    // overwriteMode, so the true set here lasts until the next deliver call; the
                    // move itself is not repeated here.
                    builder.setPositiveButton(R.string.sobrescribir, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MediaUtils.showToast(activity, R.string.modoSobrescribirActivado);
                            activity.overwriteMode = true;
                        }
                    }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MediaUtils.showToast(activity, R.string.gf_conflictoNombre);
                            // In this class the conflict reaches the callback only on this path,
                            // with null as the list of Uris.
                            callback.onResult(OperationResult.CONFLICTO_NOMBRE, null);
                        }
                    });
                    builder.setIcon(R.drawable.alerta);
                    AlertDialog dialog = builder.create();
                    MediaUtils.showDialog(activity, dialog);
                } catch (Exception x) {
                    // Otros errores de la operación se ignoran
                } finally {
                    // Runs after every attempt, successful or not, so one opt-in to overwrite
                    // covers a single move.
                    activity.overwriteMode = false;
                }
            }
        }
    }
}
