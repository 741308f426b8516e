/*
 * Stateless static helpers for Android media and dialog chores: showing toasts and cancelling them
 * later, mapping numeric ids to and from MediaStore Files URIs, toggling IS_PENDING, reading the
 * RELATIVE_PATH or DATA column depending on API level, showing and dismissing dialogs without
 * crashing, and checking whether a calendar date has passed. Several helpers catch their own
 * exceptions and fall back to null, 0, -1 or no action, so callers must check those values rather
 * than rely on exceptions.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import app.dialog.ToastCanceler;
import app.gallery.ui.AppRequestManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class MediaUtils {
    /**
     * A null activity yields no toast and the method returns at once.
     */
    public static void showToast(Activity a, int textoId) {
        Toast t = (a == null ? null : Toast.makeText(a, textoId, Toast.LENGTH_LONG));
        if(t == null) {
            return;
        }

        // Only on API levels 26 through 28 is the toast's view checked and cancelled if already
        // shown; any failure there is ignored so that show still runs.
        if(android.os.Build.VERSION.SDK_INT > 25 && android.os.Build.VERSION.SDK_INT < 29) {
            try {
                View v = t.getView();
                if(v != null && v.isShown()) {
                    t.cancel();
                }
            }
            catch(Exception e) {
            }
        }

        try {
            t.show();
        }
        catch(Exception e) {
        }

        // On the same API range a ToastCanceler is posted 3300 ms later; the no-argument Handler
        // binds to the calling thread's Looper, so calling from a thread without one throws, and
        // that is silently ignored.
        if(android.os.Build.VERSION.SDK_INT > 25 && android.os.Build.VERSION.SDK_INT < 29) {
            try {
                new Handler().postDelayed(new ToastCanceler(t), 3300);
            }
            catch(Exception e) {

            }
        }
    }

    /**
     * The cast only succeeds if the RequestManager that Glide returns for this context is an
     * AppRequestManager; otherwise it throws ClassCastException.
     */
    public static AppRequestManager getImageLoader(Context context) {
        return (AppRequestManager) com.bumptech.glide.Glide.with(context);
    }

    public static Uri getFilesUri() {
        Uri uri;
        // From Android Q the named VOLUME_EXTERNAL constant is used; older versions pass the
        // literal external volume name, giving the same Files table URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            uri = MediaStore.Files.getContentUri("external");
        }
        return uri;
    }

    // Consigue la uri del archivo con el ID indicado
    public static Uri getMediaUri(long id) {
        // -1 is the same "no id" sentinel that getIdFromUri returns, so it maps back to null; any
        // other id, e.g. 42, becomes the Files URI with /42 appended.
        if (id == -1) return null;
        Uri baseUri = getFilesUri();
        if (baseUri != null) {
            return ContentUris.withAppendedId(baseUri, id);
        } else {
            return baseUri;
        }
    }

    /**
     * Returns the number of rows the provider updated; 0 means null arguments, no matching row, or
     * a provider that rejects updates with UnsupportedOperationException.
     */
    public static int setPending(final ContentResolver cr, final Uri uriArchivo, final boolean staysPending) {
        if (cr == null || uriArchivo == null) {
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, staysPending ? 1 : 0);
        try {
            return cr.update(uriArchivo, values, null, null);
        } catch (UnsupportedOperationException e) {
            return 0;
        }
    }

    /**
     * First tries ContentUris.parseId, then parses the last path segment as a long; a URI ending
     * in /42 gives 42, while a non-numeric ending leaves the -1 sentinel.
     */
    public static long getIdFromUri(Uri uri) {
        if (uri == null) return -1;

        long id = -1;
        try {
            id = ContentUris.parseId(uri);
        } catch (Exception e1) {
            try {
                id = Long.parseLong(uri.getLastPathSegment());
            } catch (Exception e2) {
                // No es un id válido
            }
        }
        return id;
    }

    /**
     * Only meaningful from Android Q, where RELATIVE_PATH exists; below that it returns null
     * without querying. Exceptions from the query itself are not caught.
     */
    public static String getRelativePath(ContentResolver cr, Uri uri) {
        if (cr == null) return null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;

        String relativePath = null;
        try (Cursor cursor = cr.query(uri, new String[]{MediaStore.Images.Media.RELATIVE_PATH}, null, null, null)) {
            // The row must be unique: zero or several matching rows give null, as does a missing
            // column.
            if (cursor == null || cursor.isClosed() || cursor.getCount() != 1 || !cursor.moveToFirst()) {
                return null;
            }
            int indice = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH);
            if (indice == -1) {
                return null;
            }
            relativePath = cursor.getString(indice);
        }

        return relativePath;
    }

    /**
     * Mirror of getRelativePath for the DATA column, which is only read below Android Q; from Q on
     * it returns null, so callers use one or the other by API level.
     */
    public static String getDataPath(ContentResolver cr, Uri uri) {
        if (cr == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return null;

        String path = null;
        try (Cursor cursor = cr.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor == null || cursor.isClosed() || cursor.getCount() != 1 || !cursor.moveToFirst()) {
                return null;
            }
            int indice = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (indice == -1) {
                return null;
            }
            path = cursor.getString(indice);
        }

        return path;
    }

    /**
     * The dialog is shown only when the activity exists and is not finishing, and the same dialog
     * is returned either way, so callers can keep the reference even if nothing was shown.
     */
    public static Dialog showDialog(Activity a, Dialog dialogo) {
        try {
            if (dialogo != null && a != null && !a.isFinishing()) {
                dialogo.show();
            }
        } catch (Exception e) {
        }
        return dialogo;
    }

    @SuppressLint("SimpleDateFormat")
    public static boolean isDateExpired(int day, int month, int year) {
        String fechaTxt = String.valueOf(day) + "/" + String.valueOf(month) + "/" + String.valueOf(year);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        Date fecha;
        try {
            fecha = sdf.parse(fechaTxt);
        } catch (Exception e) {
            return true;
        }

        return new Date().after(fecha);
    }

    /**
     * Dismisses only a showing dialog but always cancels a non-null one afterwards; any exception
     * from either call is ignored.
     */
    public static void dismissDialog(Dialog dialogo) {
        try {
            if (dialogo != null && dialogo.isShowing()) {
                dialogo.dismiss();
            }
            if(dialogo != null) {
                dialogo.cancel();
            }
        } catch(Exception e) {
        }
    }
}
