/*
 * Shows one grid cell per media album, and in pick mode lets the user choose a destination album
 * instead. Before Android Q the query itself groups rows by bucket and counts them through the
 * selection, sort order and projection strings. From Q on, the loader returns one row per file
 * sorted by bucket, and updateCursor folds those rows into album rows in a MatrixCursor. A tap or
 * long press goes to openAlbum, which either returns the album Uri to the caller or starts
 * AlbumActivity with the bucket id.
 */
package app.gallery.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import app.gallery.callbacks.ItemClickListener;
import app.gallery.touch.ItemTouchListener;
import app.storage.SafFileManager;

import es.telsarix.simplegallery.AlbumActivity;
import es.telsarix.simplegallery.R;
import es.telsarix.simplegallery.adapters.AlbumAdapter;
import es.telsarix.simplegallery.adapters.GalleryAdapter;

import java.util.Collections;
import java.util.TreeMap;

/**
 * Clase que controla el fragmento que contiene la galería de álbumes.
 */
public class AlbumListFragment extends BaseGalleryFragment {
    /**
     * Set from the "kFmodoPickDestino" argument; it picks the layout, enables the system picker
     * button in onViewCreated and, with visualize off, selects the result-returning path of
     * openAlbum.
     */
    public boolean pickMode=false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null) pickMode=arguments.getBoolean("kFmodoPickDestino",false);
    }

    @Override
    public int getLayoutId(){
        return (pickMode ? R.layout.seleccionar_destino_fragmento : R.layout.listado_albumes);
    }

    @Override
    public int getLoaderId(){ return 1; }

    @Override
    public int getRecyclerViewId() {
        return R.id.galeriaAlbumes;
    }

    @Override
    public String[] getProjection() {
        // From Q on, NUM is left out here because updateCursor computes it; the older projection
        // gets it from a COUNT aggregate.
        return (Build.VERSION.SDK_INT <Build.VERSION_CODES.Q) ?
                getLegacyProjection() :
                new String[]{
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.MediaColumns.BUCKET_ID,
                        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.MediaColumns.ORIENTATION,
                        MediaStore.MediaColumns.MIME_TYPE
                };
    }

    @Override
    public String getSelection() {
        // The pre-Q string relies on the provider wrapping the selection in parentheses: it closes
        // that parenthesis and adds GROUP BY bucket id, leaving the provider's closing parenthesis
        // to end it, so each result row is one album. From Q on the plain media type test is used
        // and grouping happens in updateCursor.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ?
                ("media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR media_type=" + FileColumns.MEDIA_TYPE_VIDEO + ") AND (1) GROUP BY (" + MediaStore.MediaColumns.BUCKET_ID) :
                FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_IMAGE + " OR " + FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_VIDEO;
    }

    @Override
    public String[] getSelectionArgs() {
        return null;
    }

    @Override
    public String getSortOrder() {
        // Pre-Q, albums are ordered by their newest item. From Q, bucket ascending keeps each
        // album's rows together and date descending puts its newest item first, which updateCursor
        // needs to take each album's cover from the first row of its run.
        String sortOrder = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? "MAX(" + MediaStore.MediaColumns.DATE_MODIFIED + ") DESC" : MediaStore.MediaColumns.BUCKET_ID + " ASC, " + MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
        return sortOrder;
    }

    @Override
    public void updateCursor(Loader<Cursor> loader, Cursor data){
        // Tells the adapter whether the cursor it receives was built here from grouped rows.
        boolean grouped = false;
        // Agrupa manualmente las filas por álbum, contando sus elementos.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && data != null && !data.isClosed()) {

            MatrixCursor groupData = null;
            synchronized (data){
                if(data.moveToFirst()){
                    // Indexes follow getProjection order: id, bucket id, name, date, orientation,
                    // mime type.
                    final int[] columns = {
                            data.getColumnIndex(MediaStore.Files.FileColumns._ID),
                            data.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID),
                            data.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME),
                            data.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED),
                            data.getColumnIndex(MediaStore.MediaColumns.ORIENTATION),
                            data.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE),
                    };
                    for (int i = 0; i < columns.length; i++) {
                        if (columns[i] == -1) {
                            // A missing column ends the call without touching the adapter, which
                            // keeps its previous cursor.
                            return;
                        }
                    }
                    AlbumInfo info = null;
                    // Ordenamos de más reciente a menos reciente.
                    // Albums with the same date are told apart by bucket id, so none is dropped.
                    TreeMap<AlbumInfo,AlbumInfo> groupTmp = new TreeMap<>(Collections.reverseOrder((AlbumInfo a, AlbumInfo b) -> (a.dateModified != b.dateModified) ? Long.compare(a.dateModified, b.dateModified) : Long.compare(a.bucketId, b.bucketId)));
                    // -1 marks that no album is open yet, so the first row does not store an empty
                    // entry.
                    long currentBucketId = -1;
                    int currentCount = 0;

                    while (true) {
                        // A cursor closed during the walk drops the album in progress.
                        if(data.isClosed()) {
                            info=null;
                            break;
                        }
                        long bucketLong = data.getLong(columns[1]);
                        // Rows of one bucket arrive together, so a change of bucket id closes the
                        // previous album and opens a new one from the current row, its newest
                        // item. Example: rows (bucket 5, date 300), (5, 200), (9, 250) give album
                        // 5 with count 2 and date 300, then album 9 with count 1 and date 250.
                        if (bucketLong != currentBucketId) {
                            if (currentBucketId != -1) {
                                info.count = currentCount;
                                groupTmp.put(info, info);
                            }
                            if(data.isClosed()) {
                                info=null;
                                break;
                            }
                            info = new AlbumInfo();
                            info.albumId = data.getLong(columns[0]);
                            info.bucketId = bucketLong;
                            info.bucketName = data.getString(columns[2]);
                            info.dateModified = data.getLong(columns[3]);
                            info.orientation = data.getInt(columns[4]);
                            info.mimeType = data.getString(columns[5]);

                            currentBucketId = bucketLong;
                            currentCount = 0;
                        }
                        // Counts every row, including the one that opened the album.
                        currentCount++;

                        if(data.isClosed() || !data.moveToNext()) break;
                    }
                    // The loop exits without storing the last open album, so it is added here.
                    if (info != null) {
                        info.count = currentCount;
                        groupTmp.put(info, info);
                    }


                    if(groupTmp != null && !groupTmp.isEmpty()){
                        // Uses the legacy column set, whose last column is named NUM from Q on, so
                        // grouped rows carry the same columns as the pre-Q query result.
                        groupData = new MatrixCursor(getLegacyProjection());
                        for (AlbumInfo album : groupTmp.values()) {
                            MatrixCursor.RowBuilder builder = groupData.newRow();
                            builder.add(MediaStore.Files.FileColumns._ID, album.albumId);
                            builder.add(MediaStore.MediaColumns.BUCKET_ID, album.bucketId);
                            builder.add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, album.bucketName);
                            builder.add(MediaStore.MediaColumns.DATE_MODIFIED, album.dateModified);
                            builder.add(MediaStore.MediaColumns.ORIENTATION, album.orientation);
                            builder.add(MediaStore.MediaColumns.MIME_TYPE, album.mimeType);
                            builder.add("NUM", album.count);
                        }
                        groupTmp.clear();
                    }

                }
            }

            // groupData stays null when the cursor had no rows, and then the raw cursor is passed
            // on with grouped false.
            if(groupData != null) {
                data = groupData;
                grouped = true;
            }
        }

        if(adapter != null && data != null && !data.isClosed()){
            adapter.swapCursor(data,grouped,true);
        }
    }

    @Override
    public GalleryAdapter createAdapter() {
        FragmentActivity activity= getActivity();
        // Null when the fragment has no activity; setupViews then installs a null adapter.
        return (activity != null) ? new AlbumAdapter(activity) : null;
    }

    @Override
    public void setupViews() {
        super.setupViews();

        Context context = getContext();
        if (context != null) {
            // Tap and long press both open the album.
            itemTouchListener = new ItemTouchListener(context, recyclerView, new ItemClickListener() {
                @Override
                public void onClick(View view, int position) {
                    openAlbum(AlbumListFragment.this, position);
                }
                @Override
                public void onLongClick(View view, int position) {
                    openAlbum(AlbumListFragment.this, position);
                }
            });
            // Kept in itemTouchListener so BaseGalleryFragment.onDestroyView can remove it.
            recyclerView.addOnItemTouchListener(itemTouchListener);
        }
    }

    @Override
    public int getColumnCount() {
        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        return getResources().getInteger(R.integer.columnasListadoAlbumes);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // The picker button belongs to the pick-mode layout only, and findViewById is still
        // null-checked.
        if(pickMode){
            TextView abrirSysPickerButton=view.findViewById(R.id.abrirSystemPicker);
            if(abrirSysPickerButton != null){
                abrirSysPickerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentActivity activity = getActivity();
                        if(activity != null){
                            // Opens the system folder picker as an alternative to choosing one of
                            // the listed albums.
                            SafFileManager.openDocumentTree(activity);
                        }
                    }
                });
            }

        }
    }

    /**
     * Pre-Q the last column is an SQL aggregate counting each album's files under the alias NUM;
     * from Q the same name labels the count column of the MatrixCursor built in updateCursor.
     */
    public final String[] getLegacyProjection() {
        return new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.ORIENTATION,
                MediaStore.MediaColumns.MIME_TYPE,
                (Build.VERSION.SDK_INT <Build.VERSION_CODES.Q) ? "COUNT(DISTINCT _id) AS NUM" : "NUM"
        };
    }

    /**
     * Abre un álbum específico.
     *
     * @param fragment fragmento origen de la pulsación.
     * @param adapterPosition posición del adaptador asociada al álbum a abrir.
     */
    public static void openAlbum(AlbumListFragment fragment, int adapterPosition) {
        FragmentActivity activity = fragment.getActivity();
        if(activity != null) {
            // Pick mode without visualize returns the album Uri to the caller and closes the
            // screen; every other combination navigates into the album.
            if(!fragment.visualize && fragment.pickMode) {
                Uri uri = fragment.adapter.getUriAt(adapterPosition);
                if(uri != null){
                    Intent intent = new Intent();
                    intent.setData(uri);
                    intent.putExtra("dsFdesdeSAF", false);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.onBackPressed();
                }

            } else {
                GalleryAdapter albumAdapter = (AlbumAdapter) fragment.adapter;
                Intent intent = null;
                // A negative or unreachable position leaves intent null, so nothing is started.
                if(adapterPosition > -1 && GalleryAdapter.moveToPosition(albumAdapter.cursor, adapterPosition)) {
                    int idColumn = albumAdapter.cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID);
                    // The album is identified by bucket id, the value AlbumGalleryFragment reads
                    // back from the "idAlbum" argument to filter its query.
                    long albumId = (idColumn != -1) ? albumAdapter.cursor.getLong(idColumn) : -1L;
                    int titleColumn = albumAdapter.cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                    String albumTitle = (titleColumn != -1) ? albumAdapter.cursor.getString(titleColumn) : null;
                    if(albumId != -1L){
                        intent = new Intent(activity, AlbumActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an AlbumActivity already in the task
                        // instead of stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("idAlbum", albumId);
                        if(albumTitle != null) intent.putExtra("tituloAlbum", albumTitle);
                    }
                }
                if(intent != null){
                    if(fragment.visualize) {
                        // Lanza la actividad desde el fragmento.
                        fragment.startActivity(intent);
                    }
                    else{
                        // Outside visualize mode the activity's own action is forwarded, and the
                        // result comes back to this activity under request code 23.
                        intent.setAction(activity.getIntent().getAction());
                        activity.startActivityForResult(intent, 23);
                    }
                }

            }
        }
    }

    /**
     * One album while grouping: id, name, date, orientation and mime type come from the album's
     * first and newest row, and count is the number of rows in its run.
     */
    public static class AlbumInfo{
        public long albumId;
        public long bucketId;
        public String mimeType;
        public String bucketName;
        public long dateModified;
        public int count;
        public int orientation;
    }
}
