/*
 * Shared base for the media grids: it ties a RecyclerView laid out as a grid, a GalleryAdapter and
 * a CursorLoader over the MediaStore files Uri. Subclasses supply the query's projection,
 * selection, arguments and sort order, plus the adapter, view id and column count. LoaderFragment
 * calls setupViews once the view exists and then starts the loader; each loaded cursor gets a
 * notification Uri and passes through updateCursor into the adapter. reload, run on later resumes,
 * notifies that Uri before Q so the cursors refresh.
 */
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

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.MediaUtils;

import es.telsarix.simplegallery.adapters.GalleryAdapter;

public abstract class BaseGalleryFragment extends LoaderFragment {
    public GalleryAdapter adapter=null;
    /**
     * Read from "kFmodoVisualizar" and true by default; openAlbum uses it to choose between
     * browsing and picking.
     */
    public boolean visualize = true;
    public RecyclerView recyclerView = null;
    public RecyclerView.OnItemTouchListener itemTouchListener = null;

    @Override
    public void reload(){
        // Before Android Q, a resume notifies observers of the files URI. Cursors registered on it
        // in onLoadFinished are then refreshed.
        if(Build.VERSION.SDK_INT <Build.VERSION_CODES.Q) {
            Context context = getContext();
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
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Habilita el menú de opciones del fragmento y lo invalida si ya está añadido y visible.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null) visualize = arguments.getBoolean("kFmodoVisualizar",true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // Looked up in the layout the base class inflates from getLayoutId, so setupViews and
        // onDestroyView can use it.
        if(v != null) recyclerView = v.findViewById(getRecyclerViewId());
        return v;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        // Retira el listener de pulsaciones del RecyclerView.
        if (recyclerView != null && itemTouchListener != null) {
            recyclerView.removeOnItemTouchListener(itemTouchListener);
        }
        itemTouchListener = null;
        // The adapter and view are rebuilt by onCreateView and setupViews when the view is created again.
        if(recyclerView != null) recyclerView.setAdapter(null);
        adapter=null;
        recyclerView = null;
    }

    @Override
    public void setupViews(){
        Context context = getContext();
        // Does nothing until the fragment has a context and onCreateView has found the RecyclerView.
        if(context != null && recyclerView != null) {
            adapter = createAdapter();
            GridLayoutManager layout;
            // The span count comes from the subclass.
            layout = new GridLayoutManager(context, getColumnCount());
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(layout);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data){
        Context context = getContext();
        if(context != null){
            ContentResolver contentResolver = context.getContentResolver();
            if(contentResolver != null && data != null && !data.isClosed()){
                // Ties the cursor to the files Uri, the same Uri reload notifies, so a change
                // there makes the loader deliver a fresh cursor.
                data.setNotificationUri(contentResolver, MediaUtils.getFilesUri());
            }
        }

        // Always runs, even for a null or closed cursor, leaving the checks to updateCursor.
        updateCursor(loader,data);
    }

    public void updateCursor(Loader<Cursor> loader, Cursor data){
        // The default path passes the cursor unchanged with grouped false; AlbumListFragment
        // overrides this to regroup rows first.
        if(adapter != null && data != null && !data.isClosed()){
            adapter.swapCursor(data,false,true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args){
        FragmentActivity activity = getActivity();
        Uri uri = MediaUtils.getFilesUri();
        // When the activity or Uri is missing, a bare Loader is returned, which delivers no data
        // and leaves the grid empty.
        if(activity != null && uri != null)
            return new CursorLoader(activity, uri, getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
        else return new Loader<>(activity);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader){
        // Drops the adapter's cursor when the loader releases it, so the grid stops reading a
        // cursor that is about to be closed.
        if(adapter != null) adapter.swapCursor(null,false,true);
    }

    /**
     * Called from setupViews; a null result leaves the RecyclerView with no adapter.
     */
    public abstract GalleryAdapter createAdapter();
    public abstract int getRecyclerViewId();
    public abstract int getColumnCount();
    public abstract String getSortOrder();
    public abstract String[] getProjection();
    public abstract String getSelection();
    public abstract String[] getSelectionArgs();
}
