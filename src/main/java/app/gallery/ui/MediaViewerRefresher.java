/*
 * Runnable that redraws a VisualizadorMultimedia's list by telling its adapter that the whole data
 * set changed; a null adapter is skipped and any exception thrown during the refresh is dropped.
 */
package app.gallery.ui;

import androidx.recyclerview.widget.RecyclerView;

import es.telsarix.simplegallery.VisualizadorMultimedia;

public final class MediaViewerRefresher implements Runnable {
    public final VisualizadorMultimedia activity;

    public MediaViewerRefresher(VisualizadorMultimedia activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            RecyclerView.Adapter<?> adapter = activity.adapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
        }
    }
}
