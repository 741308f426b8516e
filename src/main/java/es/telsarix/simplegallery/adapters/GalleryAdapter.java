/*
 * Base RecyclerView adapter over a MediaStore cursor, shared by the album and media adapters. It
 * owns the cursor: swapCursor installs a new one and can close the old one, and an ON_DESTROY
 * lifecycle callback closes it when the activity ends. Static helpers position the cursor and turn
 * its _ID column into a content URI, taking a lock on the cursor so that moves and reads from
 * different callers do not interleave. Subclasses supply the item layout, the view holder, and the
 * column used for stable ids.
 */
package es.telsarix.simplegallery.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.MediaUtils;

/**
 * Adaptador base para llenar un RecyclerView a partir
 * de datos obtenidos de la galería.
 */
public abstract class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LifecycleObserver {
    /**
     * A {@link Cursor} used to access the data set.
     */
    public Cursor cursor;
    /**
     * Application context, so holding it does not keep the activity alive.
     */
    public final Context context;

    /**
     * Registering as a lifecycle observer makes liberarRecursos run on the activity's ON_DESTROY;
     * the adapter has no data until swapCursor supplies a cursor.
     */
    public GalleryAdapter(FragmentActivity activity) {
        // Liberar el cursor cuando se destruya la actividad
        activity.getLifecycle().addObserver( this );
        cursor = null;

        context = activity.getApplicationContext();

        // Por lo del MultiSelection
        setHasStableIds(true);

    }

    /**
     * Returns the number of items available in this adapter.
     */
    @Override
    public int getItemCount() {
        int count;
        // A null or closed cursor reports zero items, so RecyclerView never binds against it.
        if ((cursor == null)||cursor.isClosed()) {
            count = 0;
        } else {
            count = cursor.getCount();
        }
        return count;
    }

    @Override
    public long getItemId( int position ) {
        long result = -1;
        // -1 is returned for position -1 and for any failure, and other negative positions come
        // back as themselves (-5 gives -5). For a non-negative position the id is read from
        // getIdColumnName() on that row. An out-of-range position is clamped by moveToPosition, so
        // position 12 with 10 rows gets row 9's id.
        if (position==-1) {
            // Posición no válida: se devuelve -1
        } else if ( position < 0 ) {
            result = (long) position;
        } else {
            try {
                if (moveToPosition(cursor, position)) {
                    String nombreCol = getIdColumnName();
                    int columna = this.cursor.getColumnIndex(nombreCol);
                    if ( columna != -1) {
                        result = this.cursor.getLong ( columna );
                    }
                }
            } catch ( Exception ignored ) {

            }
        }
        return result;
    }

    /**
     * Replaces the cursor of the adapter, optionally closing the old one and
     * notifying the observers.
     */
    public synchronized void swapCursor ( Cursor cursor , boolean clearOldData, boolean notifyObservers ) {
        // The old cursor is closed only when clearOldData is set; otherwise the caller keeps
        // responsibility for it. Passing the current cursor again with clearOldData true would
        // close the cursor that was just installed.
        Cursor old = this.cursor;
        // Swap the current cursor with the given
        this.cursor = cursor;
        if (clearOldData) {
            // If there was an old cursor and
            // the flag is set, close it ...
            if (old != null && !old.isClosed()) {
                old.close();
            }
        }
        // Notify the observers ...
        if (notifyObservers) notifyDataSetChanged();


    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void liberarRecursos() {
        // Runs on ON_DESTROY; setting the field to null afterwards makes getItemCount report 0.
        if ((cursor != null)&&!cursor.isClosed()) {
            cursor.close();
        }
        // Unset the cursor reference just to be sure ...
        cursor = null;
    }

    /**
     * Returns the {@link Uri} linked to this item in the underlying {@link Cursor}
     *
     * @param position
     *            The item position.
     * @return The uri linked to this item in the underlying {@link Cursor}.
     */
    public Uri getUriAt(final int position) {
        Uri materiaEntera = null;
        // Negative positions, including RecyclerView's NO_POSITION (-1), give null without
        // touching the cursor.
        if ( position > -1 ) {
            materiaEntera = getUriFromCursor(cursor, position);
        }
        return materiaEntera;
    }

    public static Uri getUriFromCursor ( Cursor data, int position ) {
        Uri result = null;

        // Returns null for a null or closed cursor, or for one without an _ID column. The closed
        // check is repeated under the lock so that the move and the read happen on a cursor
        // confirmed open at that moment.
        if (data!=null && !data.isClosed()) {
            String nombreColumnaId = MediaStore.Images.ImageColumns._ID;
            int iteInt = data.getColumnIndex( nombreColumnaId );

            if ( iteInt != -1 ) {
                long theId = -1;
                synchronized (data) {
                    if (!data.isClosed()) {
                        if (moveToPosition(data, position)) {
                            theId = data.getLong(iteInt);
                        }
                    }
                }
                // If the move fails, theId stays -1 and is still passed to MediaUtils.getMediaUri.
                result = MediaUtils.getMediaUri(theId);
            }
        }
        return result;
    }

    /**
     * Clamps instead of failing. Negative positions go to the first row, and positions at or past
     * the count go to the last (15 with 10 rows lands on row 9). On an empty cursor both of those
     * moves return false. No move is made when the cursor is already on the row.
     */
    public static boolean moveToPosition (Cursor dataCursor, int position) {
        boolean result = false;
        if (dataCursor!=null) {
            synchronized (dataCursor) {
                if (!dataCursor.isClosed()) {
                    if (position < 0) {
                        result = dataCursor .moveToFirst();
                    } else if (position >= dataCursor.getCount()) {
                        result = dataCursor.moveToLast();
                    } else if (dataCursor.getPosition() != position) {
                        result = dataCursor.moveToPosition ( position );
                    } else {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Before Android Q the absolute DATA column is returned. From Q on, RELATIVE_PATH is read and,
     * for volumes other than external and external_primary, prefixed with the volume name ending
     * in '/'. Returns null for id -1, a missing row, or any query failure.
     */
    public static String getFilePath(ContentResolver resolver, long mediaStoreId) {
        String filePath = null;
        if ( mediaStoreId != -1 ) {
            int version = android.os.Build.VERSION.SDK_INT;
            Uri auxUri = MediaStore.Files.getContentUri("external");
            String[] projectionColumns;
            if ( version < Build.VERSION_CODES.Q) {
                projectionColumns = new String[] { MediaStore.Files.FileColumns
                        .DATA };
            } else {
                // Desde Android Q se usa la ruta relativa
                projectionColumns = new String[] {
                        MediaStore.MediaColumns.RELATIVE_PATH
                };

            }
            Uri rutaMediaStore = ContentUris.withAppendedId(
                    auxUri,
                    mediaStoreId);
            // Si es para Android .Q:
            String lookupPath = null;
            try {
                // Sin esto, arrastra el nombre de la unidad...
                if (version >= Build.VERSION_CODES.Q) {
                    // Any exception in this block leaves lookupPath null, so the relative path is
                    // returned without a prefix.
                    String volName = MediaStore.getVolumeName(rutaMediaStore);
                    if (volName.equals("external") || volName.equals("external_primary")) {
                    } else {
                        lookupPath = volName.endsWith("/")?volName:volName+"/";
                    }
                }
            } catch (Exception e) {
                // No hacer nada.
            }

            // try-with-resources closes the query cursor on every path, including exceptions.
            try (Cursor data = resolver.query(rutaMediaStore, projectionColumns, null, null, null)) {
                if (data!=null && !data.isClosed()) {
                    if (data.moveToFirst()) {
                        if ( version < Build.VERSION_CODES.Q ) {
                            int index = data.getColumnIndex(MediaStore.Files.FileColumns .DATA);
                            filePath = data.getString(index);
                        } else {
                            int index = data.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
                            filePath =  data.getString(index);
                            if (lookupPath!=null) {
                                filePath = lookupPath + filePath;
                            }
                        }
                    }
                }
            } catch ( Exception ignored ) {

            }

        }
        return filePath;
    }

    public abstract int getItemLayoutId();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {

        Context theContext = parent.getContext();
        // With no parent context, no inflater is made and null is returned in place of a view
        // holder.
        LayoutInflater inflater = null;
        if ( theContext != null ) {
            inflater = LayoutInflater.from( theContext );
        }
        RecyclerView.ViewHolder result = null;

        if (inflater != null) {
            final View view = inflater.inflate( getItemLayoutId(), parent, false );
            result = createViewHolder( view );
        }

        return result;
    }

    /**
     * Column whose long value becomes each row's stable id in getItemId; if the column is absent,
     * the id is -1.
     */
    public abstract String getIdColumnName();

    public abstract RecyclerView.ViewHolder createViewHolder(final View parent);


    /**
     * True when position is at or past the end, or when the cursor is before the first row or past
     * the last, as after moveToPosition clamps position 10 of 10 rows. The cursor must be
     * non-null.
     */
    public static boolean isPositionInvalid(int position, Cursor cursor) {
        int count = cursor.getCount();
        int realPosition = cursor.getPosition();
        return position >= count || realPosition == -1 || realPosition >= count;
    }
}
