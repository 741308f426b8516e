package app.gallery.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.MediaUtils;

import es.telsarix.simplegallery.adapters.GalleryAdapter;

/**
 * Base for fragments that show a grid of MediaStore files from a cursor loader. Subclasses supply
 * the query parts, the layout and view ids, and the column count.
 */
public abstract class BaseGalleryFragment extends LoaderFragment {
    public GalleryAdapter adapter=null;
    public boolean visualize = true;
    public RecyclerView recyclerView = null;
    public RecyclerView.q scrollListener = null;

    @Override
    public void reload(){
        // Before Android Q, a resume notifies observers of the files URI. Cursors registered on it
        // in e are then refreshed.
        if(Build.VERSION.SDK_INT <Build.VERSION_CODES.Q) {
            Context context = s();
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    Uri uri=MediaUtils.getFilesUri();
                    if (uri != null) contentResolver.notifyChange(uri, null);
                }
            }
        }
    }

    @Override
    public void M(Bundle savedInstanceState){
        super.M(savedInstanceState);
        // Habilita el menú de opciones del fragmento y lo invalida si ya está añadido y visible.
        if(!C){
            C = true;
            if(I() && !z) t.m();
        }
    }

    @Override
    public void S(Bundle savedInstanceState) {
        super.S(savedInstanceState);

        Bundle arguments = this.g;
        // Defaults to true when the key is absent.
        if(arguments != null) visualize = arguments.getBoolean("kFmodoVisualizar",true);
    }

    @Override
    public View W(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ViewGroup v = (ViewGroup) super.W(inflater, container, savedInstanceState);
        if(v != null) recyclerView = v.findViewById(getRecyclerViewId());
        return v;
    }

    @Override
    public void Y(){
        E = true;

        // Retira el listener de pulsaciones del RecyclerView.
        if (recyclerView != null && scrollListener != null) {
            // Detaches the listener before the view is released, so the RecyclerView keeps no
            // reference to it.
            recyclerView.r.remove(scrollListener);

            if (recyclerView.s == scrollListener) {
                recyclerView.s = null;
            }
        }
        scrollListener = null;
        // The adapter and view are rebuilt by W and setupViews when the view is created again.
        if(recyclerView != null) recyclerView.setAdapter(null);
        adapter=null;
        recyclerView = null;
    }

    @Override
    public void setupViews(){
        Context context = s();
        // Does nothing until the fragment has a context and W has found the RecyclerView.
        if(context != null && recyclerView != null) {
            adapter = createAdapter();
            GridLayoutManager layout;
            layout = new GridLayoutManager(context, getColumnCount());
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(layout);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void e(b.m.b.c_2<Cursor> loader, Cursor data){
        Context context = s();
        if(context != null){
            ContentResolver contentResolver = context.getContentResolver();
            if(contentResolver != null && data != null && !data.isClosed()){
                // Ties the cursor to the files URI, so the change notified by reload reaches it.
                data.setNotificationUri(contentResolver, MediaUtils.getFilesUri());
            }
        }

        updateCursor(loader,data);
    }

    public void updateCursor(b.m.b.c_2<Cursor> loader, Cursor data){
        if(adapter != null && data != null && !data.isClosed()){
            adapter.swapCursor(data,false,true);
        }
    }

    @Override
    public b.m.b.c_2<Cursor> g(int id, Bundle args){
        b.k.b.e activity = p();
        Uri uri = MediaUtils.getFilesUri();
        // Without an activity or files URI, a loader is built with no query.
        if(activity != null && uri != null)
            return new b.m.b.b_2(activity, uri, getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
        else return new b.m.b.c_2<>(activity);
    }

    @Override
    public void l(b.m.b.c_2<Cursor> loader){
        // Leaves the adapter holding no cursor.
        if(adapter != null) adapter.swapCursor(null,false,true);
    }

    public abstract GalleryAdapter createAdapter();
    public abstract int getRecyclerViewId();
    public abstract int getColumnCount();
    public abstract String getSortOrder();
    public abstract String[] getProjection();
    public abstract String getSelection();
    public abstract String[] getSelectionArgs();
}
