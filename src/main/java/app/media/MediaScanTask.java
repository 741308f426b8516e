/*
 * Background job that asks the media scanner to rescan up to 20 randomly chosen entries of one
 * folder, sending one scan broadcast per entry. When a listener is set, it then posts a
 * MediaViewerRefresher to the viewer activity's UI thread. The task keeps the application context
 * rather than the context passed in.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.gallery.ui.MediaViewerListener;
import app.gallery.ui.MediaViewerRefresher;

import es.telsarix.simplegallery.VisualizadorMultimedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaScanTask implements Runnable {

    public Context context;
    public String folder;
    public MediaScanListener listener;

    public MediaScanTask(Context context, String folder, MediaScanListener listener) {
        this.context = context.getApplicationContext();
        this.folder = folder;
        this.listener = listener;
    }

    @Override
    public void run() {
        File[] files;

        File f = new File(this.folder);
        // listFiles returns null when the path is not a directory or cannot be read. In that case
        // nothing is broadcast and no refresh is posted.
        files = f.listFiles();

        if (files == null) {
            return;
        }

        // Barallamos para que non acochemos sempre os mesmos.
        List<File> fileList = new ArrayList<>(Arrays.asList(files));
        Collections.shuffle(fileList);

        // Como moito 20 ficheiros por pasada.
        int limit = Math.min(fileList.size(), 20);

        // For example, 50 entries give 20 broadcasts and 3 entries give 3. Subdirectories are
        // included, because listFiles does not filter them out.
        for (int i = 0; i < limit; i++) {
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(Uri.fromFile(fileList.get(i)));
            context.sendBroadcast(scanFileIntent);
        }

        MediaScanListener listener = this.listener;
        if (listener != null) {
            // The listener must be a MediaViewerListener, or this cast throws ClassCastException.
            VisualizadorMultimedia viewer = ((MediaViewerListener) listener).activity;
            viewer.runOnUiThread(new MediaViewerRefresher(viewer));
        }
    }

    public interface MediaScanListener {
    }
}
