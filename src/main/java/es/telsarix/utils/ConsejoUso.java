/*
 * Shows a usage-tip dialog with an image, built from an AlertDialog builder supplied by the caller
 * and bound to a lifecycle. The constructor inflates the tip layout into the builder and keeps its
 * image and text views. showDialog creates the dialog on first use and loads tipImageResId into
 * the image with Glide each time the dialog appears. On the owner's ON_DESTROY event the image is
 * cleared and the dialog is dismissed.
 */
package es.telsarix.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.storage.MediaUtils;

import com.bumptech.glide.Glide;

import es.telsarix.simplegallery.R;

public class ConsejoUso implements LifecycleObserver {
    /**
     * Read only when the dialog is shown, so it can be changed between calls to showDialog.
     */
    public int tipImageResId;
    public TextView tipText;
    public ImageView tipImage;
    public AlertDialog.Builder dialogBuilder;
    public Dialog dialog;

    public ConsejoUso(AlertDialog.Builder dialogBuilder, LayoutInflater inflater, Resources resources, LifecycleOwner lifecycleOwner) {
        this.dialogBuilder = dialogBuilder;

        // Recojo las vistas y las meto en variables globales
        final View view = inflater.inflate(R.layout.ut_dialogo_tip, null);

        //Añado la vista inflada al alert builder
        dialogBuilder.setView(view);

        // The views are looked up only when inflation returned a view; otherwise tipImage and
        // tipText stay null.
        if (view != null) {
            this.tipImage = (ImageView) view.findViewById(R.id.imagenTip);
            this.tipText = (TextView) view.findViewById(R.id.textoTip);
        }

        // With a null owner no observer is added, so the ON_DESTROY cleanup never runs by itself.
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().addObserver(this);
        }
    }

    public void showDialog(final FragmentActivity activity) {
        // The dialog is built once: its view can belong to one dialog only, so a later call shows
        // the same dialog again.
        if (dialogBuilder != null && dialog == null) {
            this.dialog = dialogBuilder.create();
        }
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Glide is not started for a finishing activity; the load happens on every
                    // show, so a new tipImageResId takes effect the next time the dialog appears.
                    if (!activity.isFinishing()) {
                        Glide.with(activity).load(tipImageResId).into(tipImage);
                    }
                }
            });

            MediaUtils.showDialog(activity, dialog);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void ocultarDialogo () {
        if (tipImage != null) {
            // The drawable is cleared before the dialog is dismissed, so the image view no longer
            // holds it.
            tipImage.setImageDrawable(null);
        }
        MediaUtils.dismissDialog(dialog);
    }
}
