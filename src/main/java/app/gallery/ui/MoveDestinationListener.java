package app.gallery.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.storage.FileOperations;
import app.storage.MediaUtils;
import app.storage.SafFileManager;
import app.storage.operation.OperationResult;
import app.storage.operation.OperationType;
import es.telsarix.simplegallery.R;
import es.telsarix.simplegallery.SeleccionarDestino;

/**
 * Mueve el elemento al destino elegido en SeleccionarDestino.
 */
public class MoveDestinationListener implements SeleccionarDestino.IntentCallback {
    public final GalleryActivity activity;
    public final Uri uri;
    public final String fileName;
    public final FileOperations.Callback callback;

    public MoveDestinationListener(GalleryActivity activity, Uri uri, String fileName, FileOperations.Callback callback) {
        super();
        this.activity = activity;
        this.uri = uri;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    public void deliver(Intent intentSeleccionarDestino) {
        // Nothing runs when fileOperations is null or the returned intent has no data, and the
        // callback is not called in either case.
        if (activity.fileOperations != null) {
            Uri uriDestinoReplicar = intentSeleccionarDestino.getData();
            if (uriDestinoReplicar != null) {
                // The cast to SafFileManager is inside the try, so a fileOperations of another
                // type ends in the generic catch and is ignored.
                try {
                    ((SafFileManager) activity.fileOperations).copyOrMoveElement(
                            activity,
                            uri,
                            null,
                            uriDestinoReplicar,
                            null,
                            null,
                            fileName,
                            activity.overwriteEnabled,
                            OperationType.MOVER_ELEMENTO,
                            callback);
                } catch (b.f.f.b_2 e) {
                    // Reached when the move throws b.f.f.b_2. The user can turn on overwrite mode
                    // or cancel.
                    b.b.c.f.a_2 builder = new b.b.c.f.a_2(activity, R.style.temaCustomDialogos);
                    builder.c(R.string.repetirOperacionConSobrescritura);
                    builder.a(R.string.repetirOperacionConSobrescrituraDetalles);
                    builder.setPositiveButton(R.string.sobrescribir, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MediaUtils.showToast(activity, R.string.modoSobrescribirActivado);
                            // Only the flag is set here and the move is not reissued. The finally
                            // block has already run by the time this button is tapped, so the flag
                            // stays on for the next operation.
                            activity.overwriteEnabled = true;
                        }
                    }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MediaUtils.showToast(activity, R.string.gf_conflictoNombre);
                            // Cancel reports CONFLICTO_NOMBRE. This is the only path in this catch
                            // that calls the callback.
                            callback.onResult(OperationResult.CONFLICTO_NOMBRE, null);
                        }
                    });
                    builder.a.c = R.drawable.alerta;
                    b.b.c.f dialog = builder.create();
                    MediaUtils.showDialog(activity, dialog);
                } catch (Exception x) {
                    // Otros errores de la operación se ignoran
                } finally {
                    // Runs before either dialog button can be tapped, so overwriteEnabled covers
                    // only this attempt unless the user turns it on again.
                    activity.overwriteEnabled = false;
                }
            }
        }
    }
}
