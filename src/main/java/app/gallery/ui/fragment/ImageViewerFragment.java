/*
 * Builds its page view in code with no layout file and gives the image load to Glide, tied to this
 * fragment, then releases the request when the view is destroyed.
 */
package app.gallery.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import app.gallery.fragment.FileUriFragment;

/**
 * Página del visualizador que muestra la imagen de {@link #fileUri}.
 */
public class ImageViewerFragment extends FileUriFragment {

    public ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // La imagen ocupa toda la página, escalada para verse entera
        imageView = new ImageView(inflater.getContext());
        // MATCH_PARENT in both directions makes the view fill the page it is given by the pager.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // fileUri is null when the arguments lack "uriFichero": the page then stays empty.
        if (fileUri != null) {
            // Glide.with(this) binds the request to the fragment's lifecycle, so loading pauses
            // and stops with the fragment; decoding happens in the background and the result is
            // set later.
            Glide.with(this).load(fileUri).into(imageView);
        }
        return imageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Liberar la imagen cargada junto con la vista
        if (imageView != null) {
            Glide.with(this).clear(imageView);
        }
        // Dropping the reference keeps the destroyed view from being held by a fragment that may
        // later create a new one.
        imageView = null;
    }
}
