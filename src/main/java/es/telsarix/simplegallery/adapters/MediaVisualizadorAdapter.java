package es.telsarix.simplegallery.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.storage.MediaUtils;
import app.gallery.ui.items.ItemSource;
import app.gallery.ui.items.Listener;
import app.gallery.fragment.VideoViewerFragment;
import app.gallery.ui.fragment.ImageViewerFragment;

import java.util.ArrayList;
import java.util.List;

// Este Adaptador sirve los elementos para el "ViewPager"
public class MediaVisualizadorAdapter extends FragmentStateAdapter implements LifecycleObserver, ItemSource {


    // VARIABLES PARTICULARES
    // La etiqueta para los logs
    public static final String logTag = "SG-" + MediaVisualizadorAdapter.class.getSimpleName();
    // El contexto de la aplicación
    public final Context appContext;
    // Si es modo "App externa con Uri" o normal...
    public boolean uriMode = false;
    // El Cursor para acceder a los datos, usado con el "ViewPager"
    public Cursor cursor = null;
    // Lista para los diferentes escuchadores
    public List<Listener> observers;


    // CONSTRUCTOR DE ESTE ADAPTADOR
    public MediaVisualizadorAdapter(FragmentActivity dueñoAct) {
        super(dueñoAct);
        // El "getLifecycle()" de la actividad para poder usar los métodos de aquí para estar atentos a la vida del "Adaptador"
        dueñoAct.getLifecycle().addObserver(this);
        // Cursor que giarda los datos a ser mostrados
        this.cursor = null;
        // El contexto de la aplicación para realizar consultas al MediaProvider
        appContext = dueñoAct.getApplicationContext();
        // Lista de escuchadores
        this.observers = new ArrayList<Listener>();
    }


    // MÉTODOS DEL ADAPTADOR
    // Actualiza los datos a mostrar (uso la "synchronized" porque se abren y cierran los Cursor)
    public synchronized void swapCursor(Cursor cursor, boolean cerrarAnt, boolean notifyObservers) {
        // El Cursor anterior, para luego cerrarlo en caso de ser necesario
        Cursor antCursor = this.cursor;
        // The old cursor is kept here so it can be closed after the field is replaced. The new one
        // may be null, and getItemCount then reports 0.
        this.cursor = cursor; // Este podrá ser "null"
        // El cerrado del Cursor anterior, si hay y si es necesario
        if (cerrarAnt && antCursor != null && !antCursor.isClosed()) {
            // Closed only when cerrarAnt is true. With false the old cursor stays open, and
            // closing it is left to whoever still holds it.
            antCursor.close();
        }
        // Para que se recarguen los datos
        if (notifyObservers) {
            // Without this notification the pager keeps the previous item count and pages even
            // though the cursor changed.
            notifyDataSetChanged();
        }
    }
    // Consulta las columnas indicadas para el elemento del "Uri" (sólo debe haber 1 registro)
    public final Cursor queryUri(Context c, String[] columnas, Uri uri) {
        ContentResolver cr;
        Cursor cursor = null;
        // Returns null when there is no resolver or no uri. The uri given is not queried directly.
        // It is rebuilt from its _ID, so the query always targets the media uri for that id.
        if( ((cr = c.getContentResolver()) != null) && (uri != null) ) {
            try {
                // Se obtiene el "_ID" del registro
                long estiId = MediaUtils.getIdFromUri(uri);
                // -1 means no id could be taken from the uri.
                if(estiId == -1) return null;
                uri = MediaUtils.getMediaUri(estiId);
                // Se realiza la consulta buscando directamente por "_ID"
                if( uri != null ) {
                    cursor = cr.query(uri, columnas, null, null, null);
                    // Accepted only with exactly one row, already moved to it, so callers read
                    // column 0 directly. Any other count closes the cursor and yields null. A
                    // returned cursor belongs to the caller, who must close it.
                    if( (cursor != null) && ( cursor.isClosed() || (cursor.getCount() != 1) || !cursor.moveToFirst() ) ) {
                        if( !cursor.isClosed() )
                            cursor.close();
                        cursor = null;
                    }
                }
            } catch(Exception e) {
                if(cursor!=null && !cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }
    // Devuelve la posición del elemento en su Cursor para un determinado "_id" almacenado en la BD
    public int getPositionForId(long idEspe) {
        // Linear scan over the whole cursor. It leaves the cursor position at the match or past
        // the end, so callers must reposition before reading. Returns -1 when there is no _ID
        // column, the id is absent or no cursor is open.
        if(cursor == null || cursor.isClosed())
            return -1;
        int position = -1,
            posIdCol = cursor.getColumnIndex(BaseColumns._ID); // La columna del "ID" en la BD
        if( posIdCol != -1 ) {
            synchronized(cursor) {
                if(cursor.moveToFirst()) {
                    do {
                        if( idEspe == cursor.getLong(posIdCol) ) {
                            position = cursor.getPosition();
                            break;
                        }
                    } while( cursor.moveToNext() );
                }
            }
        }
        return( position );
    }
    // Devuelve el "Uri" del elemento en la posición indicada
    public Uri getUri(int pos) {
        // In uri mode each row holds a uri string in column 0 rather than media columns. Otherwise
        // the uri is built from the row.
        if(uriMode) {
            if(GalleryAdapter.moveToPosition(cursor, pos))
                return Uri.parse( cursor.getString( 0 ) );
        } else
            return GalleryAdapter.getUriFromCursor(cursor, pos);
        return null;
    }
    // Devuelve el valor de la columna indicada para la posición (del tipo del último parámetro)
    public <T> T getColumnValue(int pos, String col, T defaultRet) {
        if(GalleryAdapter.moveToPosition(cursor, pos)) {
            if(uriMode) {
                Cursor cursorColis = null;
                try {
                    Uri uri = Uri.parse( cursor.getString( 0 ) );
                    // In uri mode every call runs a separate one-row provider query for the
                    // requested column. The finally block closes it because queryUri hands
                    // ownership to the caller.
                    cursorColis = queryUri( appContext, new String[] { col }, uri );
                    if(cursorColis!=null) {
                        if( defaultRet instanceof String )
                            defaultRet = (T)cursorColis.getString( 0 );
                        else if( defaultRet instanceof Long )
                            defaultRet = (T)Long.valueOf( cursorColis.getLong( 0 ) );
                        else if( defaultRet instanceof Integer )
                            defaultRet = (T)Integer.valueOf( cursorColis.getInt( 0 ) );
                        else
                            defaultRet = null;
                    } else
                        return null;
                } catch(Exception e) {
                    return null;
                } finally {
                    // Enforzar el cierre del Cursor generado si se propaga excepción
                    if(cursorColis!=null && !cursorColis.isClosed())
                        cursorColis.close();
                }
            } else {
                int colInd = cursor.getColumnIndex(col);
                if(colInd!=-1) {
                    try {
                        if(defaultRet instanceof String)
                            defaultRet = (T)cursor.getString(colInd);
                        else if(defaultRet instanceof Long)
                            defaultRet = (T)Long.valueOf(cursor.getLong(colInd));
                        else if(defaultRet instanceof Integer)
                            defaultRet = (T)Integer.valueOf(cursor.getInt(colInd));
                        else
                            defaultRet = null;
                    } catch(Exception e) {
                        defaultRet = null;
                    }
                } else
                    defaultRet = null;
            }
        } else
            defaultRet = null;
        return defaultRet;
    }
    // Devuelve el nombre del archivo ("fileName") o el título del elemento
    public String getDisplayName(int pos, boolean fileName) {
        String ret = null;
        // fileName true reads DISPLAY_NAME, false reads the "title" column. Returns null when the
        // row, column or query result is missing.
        String campo = (fileName ? MediaStore.MediaColumns.DISPLAY_NAME : MediaStore.Audio.AudioColumns.TITLE);
        if(uriMode) {
            Cursor cursorColis = null;
            try {
                if(GalleryAdapter.moveToPosition(cursor, pos)) {
                    Uri uri = Uri.parse(cursor.getString( 0 ));
                    cursorColis = queryUri(appContext, new String[] { campo }, uri);
                    if( cursorColis != null ) {
                        ret = cursorColis.getString( 0 );
                    }
                }
            } catch(Exception e) {
                ret = null;
            } finally {
                // Enforzar el cierre del Cursor generado si se propaga excepción
                if(cursorColis!=null && !cursorColis.isClosed())
                    cursorColis.close();
            }
        } else if(GalleryAdapter.moveToPosition(cursor, pos)) {
            int i = cursor.getColumnIndex(campo);
            if( i != -1 ) {
                ret = cursor.getString( i );
            }
        }
        return ret;
    }
    // Devolver el tamaño total del Cursor (número de registros)
    @Override
    public int getItemCount() { // Este método hay que implementarlo dado que extiende de "Adapter"
        // A missing or closed cursor counts as empty, so after a swap to null or after destruction
        // the pager shows nothing instead of failing.
        if(cursor == null || cursor.isClosed())
            return 0;
        return this.cursor.getCount();
    }
    // Obtener el "id" para un determinado elemento del Cursor
    @Override
    public long getItemId(int pos) {
        // FragmentStateAdapter pairs this with containsItem to keep or drop fragments, so both
        // must derive ids the same way. Uri mode takes the id from the stored uri. Returns -1 when
        // the row or id is missing.
        if(uriMode) {
            try {
                if(GalleryAdapter.moveToPosition(cursor, pos)) {
                    long id = MediaUtils.getIdFromUri( Uri.parse( cursor.getString( 0 ) ) );
                    if(id != -1)
                        return id;
                }
            } catch(Exception e) {
            }
        } else {
            try {
                if(GalleryAdapter.moveToPosition(cursor, pos)) {
                    int i = cursor.getColumnIndex(BaseColumns._ID);
                    if(i != -1)
                        return cursor.getLong(i);
                }
            } catch(Exception e) {
            }
        }
        return -1;
    }
    // Libera los recursos cuando se destruye la actividad
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void liberarRecursos() {
        // Cerrar el Cursor si estuviese abierto
        if(cursor != null && !cursor.isClosed())
            this.cursor.close();
        // After ON_DESTROY the cursor is closed and both fields are null, so the adapter reports 0
        // items from then on.
        if(this.observers != null) this.observers.clear();
        // Recolección de basura
        this.cursor = null;
        this.observers = null;
    }
    // Indica si el elemento con ese "id" está en el Cursor
    @Override
    public boolean containsItem(long itemId) {
        if(cursor != null && !cursor.isClosed()) {
            if(uriMode) {
                // Matching is by the id taken from the uri in column 0, as getItemId takes it, so
                // a stored uri written in another form for the same item is found too.
                Uri uri = MediaUtils.getMediaUri(itemId);
                if(uri != null) {
                    synchronized(cursor) {
                        if(cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                            do {
                                if( itemId == MediaUtils.getIdFromUri( Uri.parse( cursor.getString( 0 ) ) ) ) {
                                    return true;
                                }
                            } while(cursor.moveToNext());
                        }
                    }
                }
            } else {
                int posColIdCon = cursor.getColumnIndex( BaseColumns._ID );
                synchronized(cursor) {
                    // Without an _ID column no id can match, so the result is false.
                    if(cursor != null && !cursor.isClosed() && cursor.moveToFirst() && (posColIdCon != -1)) {
                        do {
                            if(cursor.getLong( posColIdCon ) == itemId) {
                                return(true);
                            }
                        } while(cursor.moveToNext());
                    }
                }
            }
        }
        return false;
    }
    // Crea el fragmento de la página: de vídeo o de imagen según el tipo del elemento
    @Override
    public Fragment createFragment(int pos) {
        Uri uri = getUri(pos);
        boolean esVideo;
        Integer tipo = getColumnValue(pos, MediaStore.Files.FileColumns.MEDIA_TYPE, 0);
        if(tipo != null) {
            esVideo = (tipo == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        } else {
            // Sin registro en el MediaStore (modo "Uri") el tipo se pide al resolver
            String mime = null;
            try {
                mime = appContext.getContentResolver().getType(uri);
            } catch(Exception e) {
            }
            esVideo = (mime != null) && mime.contains("video");
        }
        Bundle args = new Bundle();
        args.putParcelable("uriFichero", uri);
        if(esVideo) {
            VideoViewerFragment fragmento = new VideoViewerFragment();
            fragmento.setArguments(args);
            // Para que el fragmento se registre como escuchador mientras esté iniciado
            fragmento.setAdapter(this);
            return fragmento;
        }
        ImageViewerFragment fragmento = new ImageViewerFragment();
        fragmento.setArguments(args);
        return fragmento;
    }


}
