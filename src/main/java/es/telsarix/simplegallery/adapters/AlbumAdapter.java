/*
 * Binds one row per album from a cursor whose rows hold a media _ID, a bucket name and a NUM
 * count. Each bind moves the shared cursor to the row and loads a thumbnail through the app's
 * image loader. The load is tagged with a MediaStoreSignature built by getMediaInfo from that same
 * row, so Glide's cache key changes when the mime type, modification date or orientation changes.
 * It then fills in the title and the counter. Item ids come from BUCKET_ID through
 * GalleryAdapter.getItemId.
 */
package es.telsarix.simplegallery.adapters;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.MediaStoreSignature;

import app.storage.MediaUtils;
import app.gallery.ui.AppRequestManager;
import app.gallery.ui.adapter.BaseViewHolder;

import es.telsarix.simplegallery.R;

public class AlbumAdapter extends GalleryAdapter {

    public static class AlbumViewHolder extends BaseViewHolder {
        public AlbumViewHolder ( View v ) {
            super(v);
            titleView = v.findViewById(R.id.tituloAlbumGaleria);
            counterView = v.findViewById(R.id.contadorElementos);
        }
        public TextView counterView;
        public TextView titleView;
        @Override
        public int getItemViewId () {
            return R.id.elementoAlbumGaleria;
        }

        @Override
        public int getImageViewId () {
            return R.id.imagenRepresentativaAlbumGaleria;
        }
    }

    /**
     * Reads whatever row the cursor is on at that moment. Missing columns fall back to an empty
     * mime type, 0 and 0. The lock on the cursor is the same one GalleryAdapter's helpers take, so
     * a move they make cannot land between these three reads.
     */
    public static MediaStoreSignature getMediaInfo (Cursor data) {
        synchronized (data) {
            String mimeType = "";
            int index = data.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            if (index!=-1) {
                mimeType = data.getString(index);
            }
            long lastModif = 0L;
            index = data.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
            if (index!=-1) {
                lastModif = data.getLong(index);
            }
            int orientation = 0;
            index = data.getColumnIndex(MediaStore.MediaColumns.ORIENTATION);
            if (index!=-1) {
                orientation = data.getInt(index);
            }
            return new MediaStoreSignature(mimeType, lastModif, orientation);
        }
    }

    public AlbumAdapter( FragmentActivity context ) {
        super(context);
    }

    @Override
    public int getItemLayoutId () {
        return R.layout.disposicion_elemento_lista_albumes;
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AlbumViewHolder) {

            AlbumViewHolder albumHolder = (AlbumViewHolder)holder;

            // getUriFromCursor also moves the cursor to position, which getMediaInfo and the
            // column reads below depend on.
            Uri mediaUri = getUriFromCursor(cursor, position);
            AppRequestManager imageLoader = MediaUtils.getImageLoader ( context );
            RequestBuilder builder;

            // Without a URI, no signature is attached, because no row was confirmed to read it
            // from.
            if (mediaUri==null) {
                builder = imageLoader.loadUri(mediaUri)
                        .useCenterCrop()
                        .placeholder(R.drawable.place_holder);

            } else {
                builder = imageLoader.asDrawable().load(mediaUri)
                        .useCenterCrop()
                        .placeholder(R.drawable.place_holder)
                        .signature(getMediaInfo(cursor));
            }
            builder.into(albumHolder.image);
            // Title and count are set only when there is a URI; otherwise a recycled row keeps the
            // text from its previous binding.
            if ( mediaUri != null ) {

                Cursor dataCursor = cursor;

                int index;

                index = dataCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                if (index!=-1) {
                    albumHolder.titleView.setText(cursor.getString(index));
                }
                // NUM must be a column of the album query; if it is absent, the counter text is
                // left unchanged.
                index = dataCursor.getColumnIndex("NUM");
                if (index!=-1) {
                    albumHolder.counterView.setText(cursor.getString(index));
                }
            }
        }
    }

    /**
     * Because ids come from the bucket, an album keeps the same stable id across cursor swaps.
     */
    @Override
    public String getIdColumnName () {
        return MediaStore.Images.ImageColumns.BUCKET_ID;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final View parent) {
        return new AlbumViewHolder(parent);
    }
}
