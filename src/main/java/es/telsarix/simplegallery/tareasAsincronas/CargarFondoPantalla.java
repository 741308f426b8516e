/*
 * Sets the device wallpaper from an image Uri on a background thread, tied to an activity's
 * lifecycle. The constructor registers the task as a lifecycle observer, so an ON_STOP event
 * cancels it. onPreExecute checks that the activity is alive, works out a target size from the
 * wallpaper manager or the screen, and shows a spinner dialog. doInBackground uses
 * decodeScaledBitmap to load a downsampled bitmap at that size and hands it to the wallpaper
 * manager for the screen chosen by wallpaperTarget. onPostExecute dismisses the dialog and shows a
 * success or error toast, while onCancelled dismisses the dialog and clears the activity
 * reference.
 */
package es.telsarix.simplegallery.tareasAsincronas;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.storage.MediaUtils;

import es.telsarix.simplegallery.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class CargarFondoPantalla extends AsyncTask<Uri, Void, Boolean> implements LifecycleObserver {
    public Dialog progressDialog;
    public final WeakReference<Activity> activityRef;
    /**
     * On Android N and later, 1 sets only the lock screen, 2 sets the system wallpaper then the
     * lock screen, and any other value, including the initial -1, sets only the system wallpaper;
     * older versions ignore it.
     */
    public int wallpaperTarget;
    public final WallpaperManager wallpaperManager;
    /**
     * Both stay -1 until onPreExecute fills them, so decodeScaledBitmap depends on onPreExecute
     * having run first.
     */
    public int desiredHeight;
    public int desiredWidth;

    public CargarFondoPantalla(AppCompatActivity lifecycleOwner) {
        lifecycleOwner.getLifecycle().addObserver(this);

        // Held weakly so a running task does not keep the activity alive; every callback reads it
        // again and checks its state before use.
        this.activityRef = new WeakReference<>(lifecycleOwner);
        this.wallpaperTarget = -1;

        // Obtained once from the application context and reused by onPreExecute and
        // doInBackground.
        wallpaperManager = WallpaperManager.getInstance(lifecycleOwner.getApplicationContext());

        desiredHeight = -1;
        desiredWidth = -1;
    }

    @Override
    public Boolean doInBackground(Uri... uris) {
        // Cancellation is checked at each stage because the ON_STOP observer can cancel the task
        // at any moment.
        if (!isCancelled()) {
            if (activityRef != null) {
                final Activity activity = activityRef.get();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    Bitmap bitmap = null;
                    try {
                        // A decode failure leaves bitmap null, which skips the wallpaper step and
                        // ends in return false.
                        bitmap = decodeScaledBitmap(uris[0]);
                    } catch (Exception ignore) {}
                    if (!isCancelled() && bitmap != null && wallpaperManager != null) {
                        //Si la versión de android es mayor a N o igual
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                switch (wallpaperTarget) {
                                    case 1:
                                        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                                        break;
                                    case 2:
                                        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                                        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                                        break;
                                    default:
                                        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                                }
                            } catch (Exception ex) {
                                return false;
                            }
                        } else {
                            try {
                                wallpaperManager.setBitmap(bitmap);
                            } catch (Exception ex) {
                                return false;
                            }
                        }

                        // The bitmap is recycled only after the wallpaper manager has received it,
                        // releasing its pixel memory without waiting for garbage collection.
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }

                        return true;
                    }
                } else {
                    // A finishing or destroyed activity cancels the task, so onCancelled, not
                    // onPostExecute, dismisses the dialog.
                    cancel(true);
                }
            } else {
                cancel(true);
            }
        }
        return false;
    }

    @Override
    public void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        if (!isCancelled()) {
            if (activityRef != null) {
                final Activity activity = activityRef.get();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    MediaUtils.dismissDialog(progressDialog);
                    // A true result picks the success message and false picks the error message.
                    MediaUtils.showToast(activity, result ? R.string.fondoPantallaEstablecidoCorrectamente : R.string.errorEstablecerFondoPantalla);
                    return;
                }
            }

            cancel(true);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        if (activityRef == null) {
            cancel(true);
            return;
        }
        Activity activity = activityRef.get();
        if (activity == null  || activity.isFinishing() || activity.isDestroyed()) {
            cancel(true);
            return;
        }

        // Starting from zero sends a missing wallpaper manager into the screen-size fallback
        // below.
        desiredHeight = 0;
        desiredWidth = 0;
        if (wallpaperManager != null) {
            desiredHeight = wallpaperManager.getDesiredMinimumHeight();
            desiredWidth = wallpaperManager.getDesiredMinimumWidth();
        }

        // Si la anchura o la altura no fueron definidas las obtengo de la pantalla
        if (desiredHeight < 1 || desiredWidth < 1) {

            if (activityRef != null) {
                Context context = activityRef.get();
                if (context != null) {
                    final Display display = ((WindowManager)
                            context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    final Point size = new Point();
                    // getSize reports the display size in pixels, so a 1080x2340 screen gives
                    // desiredWidth 1080 and desiredHeight 2340.
                    display.getSize(size);

                    // Anchura y altura de la pantalla del dispositivo
                    desiredWidth = size.x;
                    desiredHeight = size.y;
                }
            }
        }

        String message = activity.getString(R.string.configurandoFondoPantalla);
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user cannot dismiss it, so it stays until onPostExecute or onCancelled dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Kept in the field so later callbacks can dismiss the same dialog.
        this.progressDialog = progressDialog;

        MediaUtils.showDialog(activity, progressDialog);
    }

    /**
     * Reads the image twice, first only its bounds to learn its size, then its pixels at a
     * power-of-two sample size. It returns null when the activity is gone, a stream cannot be
     * opened or decoding throws.
     */
    public final Bitmap decodeScaledBitmap(final Uri uri) {
        if (activityRef == null)
            return null;

        Context context = activityRef.get();
        if (context == null)
            return null;

        context = context.getApplicationContext();

        final BitmapFactory.Options options = new BitmapFactory.Options();

        //Obtengo las dimensiones de un bitmap que hemos obtenido abriendo un uri
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            //Obtengo las dimensiones de la imagen sin decodificarla por completo
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(input, null, options);
        } catch (Exception ignore) {
            return null;
        }

        // Los siguientes cálculos sirven para que si la imagen fuera muy elevada se pueda cargar sin problemas
        // de memoria. Pero tengo que dividirlo por dos porque sino me asegura que pueda meterlo
        int calculatedSampleSize = 1;
        // The sample size doubles while one more halving still leaves both sides at least the
        // target size. For a 4320x7680 image and a 1080x1920 target, 2 passes (2160x3840), 4
        // passes (1080x1920), and 8 fails (540 < 1080), so the image decodes at 4, giving
        // 1080x1920.
        while ((options.outWidth / calculatedSampleSize / 2) >= desiredWidth &&
                (options.outHeight / calculatedSampleSize / 2) >= desiredHeight) {
            calculatedSampleSize *= 2;
        }

        // Creo las opciones que decodificarán el Bitmap
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = false;
        // Ajusto el tamaño de muestra para substraer píxeles y que el Bitmap se alojoe en memoria
        decodeOptions.inSampleSize = calculatedSampleSize;
        decodeOptions.outWidth = desiredWidth;
        decodeOptions.outHeight = desiredHeight;

        //Obtengo la imagen scalada
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(input, null, decodeOptions);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Esto se ejecutará cuando la actividad entre en estado onStop()
     * y sirve para no dejar referencias a la actividad.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void liberarRecursos() {
        // Cancelling on stop lets onCancelled dismiss the dialog and clear the activity reference.
        cancel(true);
    }

    @Override
    public void onCancelled() {
        // This runs for cancellation from onPreExecute, doInBackground or ON_STOP; progressDialog
        // is still null if onPreExecute cancelled before creating it.
        MediaUtils.dismissDialog(progressDialog);
        try {
            if (activityRef != null) {
                activityRef.clear();
            }
        } catch (Exception ignore) {}
        super.onCancelled();
    }
}
