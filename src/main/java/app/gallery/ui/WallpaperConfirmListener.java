/*
 * Dialog click handler that records the chosen item index as the wallpaper target and starts the
 * WallpaperTarget's load task with its uri.
 */
package app.gallery.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;

import es.telsarix.simplegallery.VisualizadorMultimedia;

public class WallpaperConfirmListener implements DialogInterface.OnClickListener {
    public final VisualizadorMultimedia.VisualizadorCallbacks owner;

    public WallpaperConfirmListener(VisualizadorMultimedia owner, VisualizadorMultimedia.VisualizadorCallbacks ownerCallback) {
        this.owner = ownerCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner != null) {
            // The callbacks object must be a WallpaperTarget, or this cast fails.
            WallpaperTarget target = (WallpaperTarget) owner;
            target.task.wallpaperTarget = which;
            AsyncTask.Status taskStatus = target.task.getStatus();
            // An AsyncTask can be executed only once, so only a pending task is started; a later
            // click still changes wallpaperTarget on it.
            if ((taskStatus != AsyncTask.Status.RUNNING) && (taskStatus != AsyncTask.Status.FINISHED)) {
                target.task.execute(target.uri);
            }
        }
    }
}
