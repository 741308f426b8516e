/*
 * Runnable that closes the viewer once its adapter reports no items; a viewer with no adapter yet
 * is left open.
 */
package app.gallery.ui;

import es.telsarix.simplegallery.VisualizadorMultimedia;
import es.telsarix.simplegallery.adapters.MediaVisualizadorAdapter;

/**
 * Comprueba si el visualizador se ha quedado sin elementos que mostrar.
 */
public class EmptyAlbumChecker implements Runnable {
    public final VisualizadorMultimedia viewer;

    public EmptyAlbumChecker(VisualizadorMultimedia viewer) {
        this.viewer = viewer;
    }

    @Override
    public synchronized void run() {
        // Read into a local once, so the null check and the count use the same adapter.
        MediaVisualizadorAdapter adapter = viewer.adapter;
        if (adapter != null && adapter.getItemCount() == 0)
            viewer.closeViewer();
    }
}
