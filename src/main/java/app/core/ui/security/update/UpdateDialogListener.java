/*
 * Turns a dialog button press into an ACTION_VIEW intent. The which argument is never read, so
 * every button given this listener leads to the same navigation.
 */
package app.core.ui.security.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Update button of a dialog: opens the given download address or, when there is none, the app's
 * page in the store app, falling back to the store's web page.
 */
public class UpdateDialogListener implements DialogInterface.OnClickListener {
    public Uri downloadUri;
    public Activity activity;

    public UpdateDialogListener(Uri downloadUri, Activity activity) {
        this.downloadUri = downloadUri;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An explicit address takes priority and skips the store lookup entirely.
        if (downloadUri != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, downloadUri));
            return;
        }
        String packageName = activity.getPackageName();
        // The market scheme resolves only when an app handles it. Otherwise startActivity throws
        // ActivityNotFoundException and the https store page is opened instead. That second call
        // sits outside the try, so a failure there is not caught here.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
