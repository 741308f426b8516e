/*
 * Binds one grid cell per media item from a cursor. Each cell gets a thumbnail, a selection
 * overlay and, for non-image items, a play icon plus the display name. Selection comes from the
 * selectedUris map supplied by updateSelection and keyed by content URI; a cell shows its overlay
 * when its URI is a key. Binding holds the adapter's lock and re-checks the cursor position before
 * each column read, stopping early if the cursor is not on the requested row. Stable ids come from
 * the files table's _ID.
 */
package es.telsarix.simplegallery.adapters;

import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;

import app.storage.MediaUtils;
import app.gallery.ui.AppRequestManager;
import app.gallery.ui.adapter.BaseViewHolder;

import es.telsarix.simplegallery.R;

import java.util.Map;

public class ElementosMultimediaAdapter extends GalleryAdapter {

    public static class MediaViewHolder extends BaseViewHolder {
        public ImageView playIcon;
        public TextView videoText;
        public RelativeLayout coverLayout;
        public RelativeLayout titleLayout;
        public MediaViewHolder ( View v ) {
            super(v);
            coverLayout = v.findViewById ( R.id.cubiertaElementoSeleccionado );
            playIcon = v.findViewById(R.id.iconoPlayVideo);
            titleLayout = v.findViewById ( R.id.tituloVideoAlbum );
            videoText = v.findViewById  ( R.id.textoVideoAlbum );
        }
        @Override
        public int getItemViewId () {
            return R.id.elementoAlbumListadoGaleria;
        }

        @Override
        public int getImageViewId () {
            return R.id.imagenEnAlbum;
        }
    }

    public ElementosMultimediaAdapter ( FragmentActivity context ) {
        super(context);
    }

    @Override
    public int getItemLayoutId () {
        return R.layout.disposicion_elemento_lista_media;
    }

    @Override
    public synchronized void onBindViewHolder (RecyclerView.ViewHolder holder, final int position) {
        if ( holder instanceof ElementosMultimediaAdapter.MediaViewHolder) {
            ElementosMultimediaAdapter.MediaViewHolder mediaHolder = (ElementosMultimediaAdapter.MediaViewHolder)holder;

            // Moves the shared cursor to position, clamped to the first or last row when out of
            // range, and the signature and column reads below depend on that row.
            Uri mediaUri = getUriFromCursor(cursor, position);
            AppRequestManager imageLoader = MediaUtils.getImageLoader ( context );
            RequestBuilder builder;

            if (mediaUri==null) {
                builder = imageLoader.loadUri(mediaUri)
                        .useCenterCrop()
                        .placeholder(R.drawable.place_holder);

            } else {
                builder = imageLoader.asDrawable().load(mediaUri)
                    .useCenterCrop()
                    .placeholder(R.drawable.place_holder)
                    .signature(AlbumAdapter.getMediaInfo(cursor));
            }
            builder.into(mediaHolder.image);

            if (mediaUri!=null) {
                // ¿Está seleccionado?
                boolean isSelectedUri = selectedUris!=null && selectedUris.containsKey(mediaUri);
                mediaHolder.coverLayout.setVisibility(isSelectedUri? View.VISIBLE : View.INVISIBLE);
                // Colocar el icono de información en relación a si es un video o
                // no es video
                int index;
                boolean isItImage = true;
                String titulo = null;
                // Indica si falló la lectura del tipo de elemento
                boolean needsTitle = false;
                // Si es video:
                index = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                if (index != -1) {
                    // Catches the clamped case: with 10 rows and position 10, the cursor sits on
                    // row 9, so the bind stops here instead of showing row 9's type. The thumbnail
                    // and overlay have already been set by this point.
                    if (isPositionInvalid(position, cursor)) {
                        return;
                    }
                    try {
                        // Any media type other than image, including audio or none, shows the play
                        // icon.
                        isItImage = cursor.getInt(index) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                    } catch (CursorIndexOutOfBoundsException e) {
                        isItImage = true;
                        // A failed type read falls back to image and also skips the name read.
                        needsTitle = true;
                    }
                }
                index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                if ( !needsTitle && index != -1) {
                    if (isPositionInvalid(position, cursor)) {
                        return;
                    }
                    try {
                        titulo = cursor.getString(index);
                    } catch (CursorIndexOutOfBoundsException ignored) {}
                }
                // Colocar el icono de si es video o no, y el título para cuando
                // es video..
                int visibilidad = isItImage? View.INVISIBLE : View.VISIBLE;
                mediaHolder.playIcon.setVisibility( visibilidad );
                if ( visibilidad == View.VISIBLE && titulo != null) {
                    mediaHolder.titleLayout.setVisibility ( visibilidad );
                    mediaHolder.videoText.setText( titulo );
                } else {
                    // Oculto
                    mediaHolder.titleLayout.setVisibility ( View.GONE );
                }
            }

        }
    }

    @Override
    public String getIdColumnName () {
        return MediaStore.Files.FileColumns._ID;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final View parent) {
        return new MediaViewHolder(parent);
    }

    /**
     * Held by reference from the caller; changes to the map show only when cells rebind, for
     * example through updateSelection.
     */
    public Map<Uri, Long> selectedUris;

    /**
     * Replaces the map and then redraws either every cell (posicion -1) or only the cell at
     * posicion; the null payload makes that cell rebind fully.
     */
    public void updateSelection(Map<Uri, Long> selectedUris, int posicion) {
        this.selectedUris = selectedUris;
        if (posicion==-1) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeChanged(posicion, 1, null);
        }
    }
}
