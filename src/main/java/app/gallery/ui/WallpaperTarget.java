/*
 * Holds the wallpaper-loading task and the image uri that WallpaperConfirmListener hands to it
 * when the user picks a target.
 */
package app.gallery.ui;

import android.net.Uri;

import es.telsarix.simplegallery.VisualizadorMultimedia;
import es.telsarix.simplegallery.tareasAsincronas.CargarFondoPantalla;

public class WallpaperTarget implements VisualizadorMultimedia.VisualizadorCallbacks {
    public final CargarFondoPantalla task;
    public final Uri uri;

    public WallpaperTarget(VisualizadorMultimedia viewer, CargarFondoPantalla task, Uri uri) {
        this.task = task;
        this.uri = uri;
    }
}
