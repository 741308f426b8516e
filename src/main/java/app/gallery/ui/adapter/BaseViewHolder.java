/*
 * Lets every gallery item layout share the image lookup: subclasses supply only view ids, and the
 * ImageView is resolved once, when the holder is built.
 */
package app.gallery.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base de los ViewHolder de la galería: cada elemento muestra una imagen, que se busca en la vista
 * con el identificador que da la subclase.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * The ImageView found by getImageViewId(), or null when the item layout has none.
     */
    public ImageView image;

    public BaseViewHolder(View v) {
        super(v);
        // getImageViewId runs inside this constructor, before the subclass's own fields are
        // initialised, so implementations must return a constant rather than read instance state.
        image = v.findViewById(getImageViewId());
    }

    /**
     * Devuelve el identificador de la vista raíz del elemento.
     */
    public abstract int getItemViewId();

    /**
     * Devuelve el identificador del ImageView del elemento.
     */
    public abstract int getImageViewId();
}
