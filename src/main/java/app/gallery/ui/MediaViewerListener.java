/*
 * Ties a media scan listener to a VisualizadorMultimedia; it adds no methods, so any the interface
 * declares must have default bodies.
 */
package app.gallery.ui;

import app.media.MediaScanTask;

import es.telsarix.simplegallery.VisualizadorMultimedia;

public final class MediaViewerListener implements MediaScanTask.MediaScanListener {
    public final VisualizadorMultimedia activity;

    public MediaViewerListener(VisualizadorMultimedia activity) {
        this.activity = activity;
    }
}
