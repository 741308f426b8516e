/*
 * Destination-picker callback that copies a single item: the picked uri, together with the stored
 * source uri and name, goes to SafFileManager as one COPIAR_ELEMENTO copy. A name conflict arrives
 * as OperationCanceledException and is answered with the same overwrite dialog FileManagerActivity
 * uses. Any other exception is dropped without calling callback, and the activity's overwrite flag
 * is reset after every attempt.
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

public class SafResultHandler implements SeleccionarDestino.IntentCallback {

    public final FileManagerActivity activity;
    public final Uri uri;
    public final String name;
    public final FileOperations.Callback callback;

    public SafResultHandler(FileManagerActivity activity, Uri uri, String name, FileOperations.Callback callback) {

        this.activity = activity;
        this.uri = uri;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public void deliver(Intent clientIntent) {

        // Without a file manager or a picked uri this returns without calling callback.
        if (activity.fileManager == null)
            return;

        Uri safTargetUri = clientIntent.getData();
        if (safTargetUri == null)
            return;

        // Reads the activity's overwrite flag when the copy starts. When OperationCanceledException is thrown, the
        // user is offered overwrite instead of a result.
        try {

            ((SafFileManager) activity.fileManager).copyOrMoveElement(activity, this.uri, null, safTargetUri, null, null, this.name, activity.overwriteMode, OperationType.COPIAR_ELEMENTO, callback);

        } catch (OperationCanceledException e) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.temaCustomDialogos);
            builder.setTitle(R.string.repetirOperacionConSobrescritura);
            builder.setMessage(R.string.repetirOperacionConSobrescrituraDetalles);
            builder.setPositiveButton(R.string.sobrescribir, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    MediaUtils.showToast(activity, R.string.modoSobrescribirActivado);
                    activity.overwriteMode = true;
                }
            });

            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    MediaUtils.showToast(activity, R.string.gf_conflictoNombre);
                    // Unlike the multi-item flow, this passes null as the list of uris that
                    // succeeded.
                    callback.onResult(OperationResult.CONFLICTO_NOMBRE, null);
                }
            });

            builder.setIcon(R.drawable.alerta);
            AlertDialog dialog = builder.create();
            MediaUtils.showDialog(activity, dialog);

        } catch (Exception e1) {

        } finally {
            // This runs right after the dialog is shown, before any click, so an Overwrite choice
            // stays set for the next operation.
            activity.overwriteMode = false;
        }
    }
}
