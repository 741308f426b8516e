/*
 * File-operation callback for the viewer that acts only in onResult. It finishes the viewer after
 * an operation, unless permissions were missing, the operation was aborted or a name conflict
 * arose, and only while the viewer shows a single element.
 */
package app.gallery.ui;

import android.net.Uri;

import app.storage.FileOperations;
import app.transfer.OperationResult;
import es.telsarix.simplegallery.VisualizadorMultimedia;

import java.util.List;

/**
 * Callback de las operaciones sobre ficheros del visualizador.
 */
public class ViewerOperationCallback implements FileOperations.Callback {
    public final VisualizadorMultimedia viewer;

    public ViewerOperationCallback(VisualizadorMultimedia viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onCreated(boolean success, long parentElementId, Uri newElementUri) {

    }

    @Override
    public void onCopiedOrMoved(boolean success, long elementId, long parentElementId, Uri originUri, Uri destinationUri) {

    }

    @Override
    public void onDeleted(boolean success, long elementId, Uri elementUri) {

    }

    @Override
    public void onResult(OperationResult result, List<Uri> operatedUris) {
        // For example, CONFLICTO_NOMBRE from a cancelled move leaves the viewer open, while any
        // other result closes it in EX_ELEMENTO_UNICO mode.
        if (result != OperationResult.FALTAN_PERMISOS && result != OperationResult.OPERACION_ABORTADA && result != OperationResult.CONFLICTO_NOMBRE) {
            if (viewer.mode == VisualizadorMultimedia.ViewerMode.EX_ELEMENTO_UNICO) {
                viewer.finish();
            }
        }
    }
}
