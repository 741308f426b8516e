/*
 * Kinds of file operation; each constant carries two string resource ids, kept in progressRes and
 * doneRes. Single items and groups of items have separate constants for moving, copying and
 * deleting.
 */
package app.transfer;

import es.telsarix.simplegallery.R;

public enum OperationType {
    MOVER_ELEMENTO(R.string.gf_moviendoElementoSeleccionado, R.string.gf_elementoSeleccionadoMovidoCorrectamente),
    COPIAR_ELEMENTO(R.string.gf_copiandoElementoSeleccionado, R.string.gf_elementoSeleccionadoCopiadoCorrectamente),
    BORRAR_ELEMENTO(R.string.gf_borrandoElementoSeleccionado, R.string.gf_elementoSeleccionadoBorradoCorrectamente),
    MOVER_ELEMENTOS(R.string.gf_moviendoElementosSeleccionados, R.string.gf_elementosSeleccionadosMovidosCorrectamente),
    COPIAR_ELEMENTOS(R.string.gf_copiandoElementosSeleccionados, R.string.gf_elementosSeleccionadosCopiadosCorrectamente),
    BORRAR_ELEMENTOS(R.string.gf_borrandoElementosSeleccionados, R.string.gf_elementosSeleccionadosBorradosCorrectamente),
    /**
     * -1 is not a valid resource id, so code that reads these fields must test for it before using
     * them as resources.
     */
    RENOMBRAR_ELEMENTO(-1, -1);

    public int progressRes;
    public int doneRes;

    OperationType(int progress, int done) {
        progressRes = progress;
        doneRes = done;
    }
}
