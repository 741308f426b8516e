/*
 * Base for fragments that show a grid of MediaStore images and videos, newest first, with a
 * multi-selection driven by a contextual action bar. A tap opens the action mode with this
 * fragment as its callback, and toggleSelection adds or removes the item and retitles the bar.
 * Outside selection, a long press opens the viewer or returns the item to the calling activity.
 * The bar's buttons delete, share, copy or move the selected Uris through host. Every finished
 * load clears the selection, and a load after the first that comes back empty closes the activity.
 */
package app.gallery.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import app.gallery.callbacks.ItemClickListener;
import app.gallery.touch.ItemTouchListener;
import app.storage.FileOperations;
import app.storage.MediaUtils;
import app.transfer.OperationResult;
import app.storage.saf.SafFileManager;
import es.telsarix.simplegallery.R;
import es.telsarix.simplegallery.VisualizadorMultimedia;
import es.telsarix.simplegallery.adapters.ElementosMultimediaAdapter;
import es.telsarix.simplegallery.adapters.GalleryAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Clase base abstracta para los fragmentos de la aplicación que muestran un listado de elementos multimedia
 * Esta clase contiene el código que es común a estos fragmentos para evitar tenerlo repetido
 */
public abstract class MediaGridFragment extends BaseGalleryFragment
                                        implements ActionMode.Callback {

    // La primera carga de cada cargador no provoca el cierre de la actividad
    public boolean awaitingFirstLoad = true;

    /**
     * Maps each selected item's Uri to its adapter item id; insertion order is kept, so shared
     * Uris follow the order in which the user picked them.
     */
    public Map<Uri, Long> selectedItems;
    /**
     * Non-null only while the contextual bar is shown; toggleSelection selects nothing while it is
     * null.
     */
    public ActionMode actionMode;
    /**
     * True from the first tap until the action mode is destroyed; it decides whether a tap starts
     * a new selection and what a long press does.
     */
    public boolean selectionActive;

    /**
     * Adds the grid's touch listener after the base setup; without a context no listener is
     * installed and taps have no effect.
     */
    @Override
    public void setupViews() {

        super.setupViews();

        Context context = getContext();

        if (context != null) {

            // Each setup starts outside selection mode, so the next tap opens a fresh one.
            selectionActive = false;

            // Manejar el click en la vista, para controlar la selección
            itemTouchListener = new ItemTouchListener(context, recyclerView, new ItemClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // The first tap creates a new map and opens the action mode, which only works
                    // on AppCompat activities because it goes through the delegate; if no mode
                    // starts, toggleSelection returns early and nothing is selected.
                    if (!selectionActive) {
                        selectedItems = new LinkedHashMap<>();
                        selectionActive = true;
                        if (actionMode == null) {
                            android.content.Context ctx = getActivity();
                            if (ctx != null && ctx instanceof AppCompatActivity) {
                                actionMode = ((AppCompatActivity)ctx).getDelegate().startSupportActionMode(MediaGridFragment.this);
                                // El ActionBar se actualizará (y se mostrará) en el método toggleSelection()
                            }
                        }
                    }
                    // Runs on every tap, including the one that opened the mode, so the first item
                    // is selected straight away.
                    toggleSelection(MediaGridFragment.this, position);
                }
                @Override
                public void onLongClick(View view, int position) {
                    // While selecting, a long press acts exactly like a tap.
                    if (selectionActive) {
                        toggleSelection(MediaGridFragment.this, position);
                    } else {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            // visualize decides the long-press action: open the viewer, or
                            // return the item to the caller of this activity.
                            if (visualize) {
                                if (position >= -1) {
                                    Intent intent = new Intent(activity, VisualizadorMultimedia.class);
                                    // CLEAR_TOP with SINGLE_TOP reuses a viewer already in the
                                    // task, dropping anything above it, instead of stacking
                                    // another one.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // With the base getCollectionId, which returns -1, the viewer
                                    // gets no collection id.
                                    if (getCollectionId() != -1L) {
                                        intent.putExtra("kIdColeccion", getCollectionId());
                                    }
                                    // A start position is sent only for a real item and only when
                                    // an adapter exists.
                                    if (position != -1 && adapter != null) {
                                        intent.putExtra("kPosVista", position);
                                    }
                                    intent.setType("*/*");
                                    activity.startActivity(intent);
                                }
                            } else if (position >= 0) {
                                // Devolver el elemento pulsado como resultado de la actividad
                                Intent result = new Intent();
                                // A file Uri is turned into a FileProvider Uri so the caller can
                                // read it under the granted read permission.
                                Uri uri = adapter.getUriAt(position);
                                if (uri != null) {
                                    uri = toShareableUri(activity, uri);
                                }
                                if (uri != null) {
                                    result.setDataAndType(uri, "*/*");
                                    result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    activity.setResult(Activity.RESULT_OK, result);
                                } else {
                                    // With no Uri the caller gets RESULT_CANCELED with an empty
                                    // intent; the activity finishes in both cases.
                                    activity.setResult(Activity.RESULT_CANCELED, result);
                                }
                                activity.finish();
                            }
                        }
                    }
                }
            });

            recyclerView.addOnItemTouchListener(itemTouchListener);
        }
    }

    /**
     * Handles the four bar buttons and returns true for each of them; a null or unknown item
     * returns false so it is not treated as consumed.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        if (item != null) {
            int itemId = item.getItemId();
            if (itemId == R.id.accionBorrar) {
                FragmentActivity ctx = getActivity();
                if (ctx != null) {
                    // Deletion waits for the user to confirm; only the positive button calls host,
                    // and it passes the live selection map.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx, R.style.temaCustomDialogos);
                    dialogBuilder.setTitle(R.string.preguntaBorrado);
                    dialogBuilder.setMessage(R.string.really_quit);
                    dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (host != null) {
                                host.deleteElements(selectedItems, new FileOperations.Callback() {
                                    @Override
                                    public void onResult(OperationResult result, List<Uri> sourceUris) {

                                    }

                                    @Override
                                    public void onDeleted(boolean success, long id, Uri latestUri) {

                                    }

                                    @Override
                                    public void onCreated(boolean success, long destinationCollectionId, Uri latestUri) {

                                    }

                                    @Override
                                    public void onCopiedOrMoved(boolean success, long sourceCollectionId, long destinationCollectionId, Uri sourceUri, Uri destinationUri) {

                                    }
                                });
                            }
                        }
                    }).setNegativeButton(R.string.no, null);
                    dialogBuilder.setIcon(R.drawable.alerta);
                    MediaUtils.showDialog(ctx, dialogBuilder.create());
                }
                return true;
            } else if (itemId == R.id.accionCompartir) {
                if(selectedItems != null) {
                    // Iterates in selection order, since the map keeps insertion order.
                    Set<Uri> uris = selectedItems.keySet();
                    Iterator<Uri> iterator = uris.iterator();
                    FragmentActivity context = getActivity();
                    if (context != null) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("*/*");
                        // The read grant lets the receiving app open the FileProvider Uris
                        // produced below.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ArrayList<Uri> uriList = new ArrayList<>();
                        while (iterator.hasNext()) {
                            Uri current = iterator.next();
                            // Uris that convert to null are left out of EXTRA_STREAM rather than
                            // sent as empty entries.
                            Uri shared = toShareableUri(context, current);
                            if (shared != null) {
                                uriList.add(shared);
                            }
                        }
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                        // The chooser starts only if some app can handle the send intent;
                        // otherwise the button silently does nothing.
                        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.compartirCon)));
                        }
                    }
                }
                return true;
            } else if (itemId == R.id.accionCopiarElementosMultimedia) {
                if (host != null) {
                    // Copy and move get their own copy of the selection, so clearing selectedItems
                    // later leaves the map handed to host unchanged.
                    host.copyElements(new LinkedHashMap<>(selectedItems), new FileOperations.Callback() {
                        @Override
                        public void onResult(OperationResult result, List<Uri> sourceUris) {

                        }

                        @Override
                        public void onDeleted(boolean success, long id, Uri latestUri) {

                        }

                        @Override
                        public void onCreated(boolean success, long destinationCollectionId, Uri latestUri) {

                        }

                        @Override
                        public void onCopiedOrMoved(boolean success, long sourceCollectionId, long destinationCollectionId, Uri sourceUri, Uri destinationUri) {

                        }
                    });
                }
                return true;
            } else if (itemId == R.id.accionMoverElementosMultimedia) {
                if (host != null) {
                    host.moveElements(new LinkedHashMap<>(selectedItems), new FileOperations.Callback() {
                        @Override
                        public void onResult(OperationResult result, List<Uri> sourceUris) {

                        }

                        @Override
                        public void onDeleted(boolean success, long id, Uri latestUri) {

                        }

                        @Override
                        public void onCreated(boolean success, long destinationCollectionId, Uri latestUri) {

                        }

                        @Override
                        public void onCopiedOrMoved(boolean success, long sourceCollectionId, long destinationCollectionId, Uri sourceUri, Uri destinationUri) {

                        }
                    });
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Inflates the bar's menu; returning true lets the action mode start.
        actionMode.getMenuInflater().inflate(R.menu.menu_listado_elementos_album, menu);
        // setOptionalIconsVisible is a library-internal MenuBuilder call that shows icons in the
        // overflow menu; any failure is swallowed and the menu simply appears without them.
        try {
            if(menu instanceof MenuBuilder) {
                ((MenuBuilder) menu).setOptionalIconsVisible(true);
            }
        } catch (Exception e) {

        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // The menu never changes after creation, so false tells the framework nothing was updated.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Runs when the bar closes, whether dismissed by the user or ended by clearSelection, and
        // resets state so the next tap starts a new selection.
        this.actionMode = null;
        selectionActive = false;
        // Cleared before updateSelection so the adapter receives an empty selection.
        selectedItems.clear();
        // Para desmarcar los ítems
        ((ElementosMultimediaAdapter)adapter).updateSelection(selectedItems, -1);
    }

    @Override
    public int getLoaderId() {
        return 2;
    }

    /**
     * A value of -1 means the grid is tied to no collection; the viewer receives kIdColeccion only
     * for other values.
     */
    public long getCollectionId() {
        return -1L;
    }

    @Override
    public int getLayoutId() {
        return R.layout.listado_multimedia;
    }

    @Override
    public void reload() {
        // Clears the selection after the base reload so no selected Uri outlives the data it came
        // from.
        super.reload();
        clearSelection();
    }

    @Override
    public String getSortOrder() {
        // Sorts by modification time, newest first.
        return "date_modified DESC";
    }

    @Override
    public String getSelection() {
        // Builds (media_type=1 OR media_type=3), keeping only rows typed as image or video; the
        // values are inlined, which is why getSelectionArgs returns null.
        return "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +  MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
    }

    @Override
    public String[] getSelectionArgs() {
        return null;
    }

    @Override
    public String[] getProjection() {
        return new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.TITLE,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.ORIENTATION,
                MediaStore.MediaColumns.MIME_TYPE
        };
    }

    @Override
    public GalleryAdapter createAdapter() {
        // Returns null when the fragment has no activity, since the adapter needs one to be built.
        GalleryAdapter result = null;
        FragmentActivity ctx = getActivity();
        if(ctx != null) {
            result = new ElementosMultimediaAdapter(ctx);
        }
        return result;
    }

    @Override
    public int getRecyclerViewId() {
        return R.id.galeriaMedia;
    }

    @Override
    public int getColumnCount() {
        // Read from a resource, so the column count can vary with the device configuration.
        return getResources().getInteger(R.integer.columnasListadoElementosAlbum);
    }

    public final void clearSelection() {
        // Finishing the mode triggers onDestroyActionMode, which also resets selectionActive; the
        // title is blanked first.
        if(actionMode != null) {
            actionMode.setTitle("");
            actionMode.finish();
        }
        // Also cleared here for the case where no action mode exists.
        if (selectedItems != null) {
            selectedItems.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with an empty map so the action handlers find one after creation, before any tap.
        this.selectedItems = new LinkedHashMap<>();
        this.selectionActive = false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // The first result after onCreateLoader only clears the flag; later results may close the
        // activity.
        if(awaitingFirstLoad) {
            awaitingFirstLoad = false;

        } else {
            // After 300 ms, if the reloaded grid is empty and the activity is still live, goes
            // back and finishes; if that throws, FinishActivityRunnable tries again 200 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public synchronized void run() {

                    // Si tras recargar no quedan elementos, se vuelve a la actividad anterior,
                    // siempre que la actividad no esté ya finalizando.
                    if (adapter != null &&
                            adapter.getItemCount() == 0) {
                        final FragmentActivity activity = getActivity();
                        if (activity != null &&
                                !activity.isFinishing()) {

                            try {
                                activity.onBackPressed();
                                activity.finish();
                            } catch (Exception e) {
                                new Handler().postDelayed(new FinishActivityRunnable(MediaGridFragment.this), 200L);
                            }
                        }
                    }
                }
            }, 300L);
        }

        // Limpiar selección tras recargar la colección
        clearSelection();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // La próxima carga será la primera de este cargador
        awaitingFirstLoad = true;

        // Setting the flag just before creating the loader means a new loader's first result never
        // closes the activity, even when empty.
        return super.onCreateLoader(id, args);
    }

    /**
     * Converts a file Uri to a FileProvider Uri that can be shared with other apps.
     * Any other Uri, or a file Uri that cannot be converted, is returned unchanged.
     */
    public static Uri toShareableUri(FragmentActivity context, Uri uri) {
        // Only file Uris are converted; content Uris and null pass through. getUriForFile throws
        // when the file lies outside the provider's configured paths, and the original Uri is then
        // returned.
        if (uri != null && SafFileManager.isFileUri(uri)) {
            try {
                File file = new File(uri.getPath());
                return FileProvider.getUriForFile(context, "es.telsarix.simplegallery.proveedor", file);
            } catch (Exception e) {
                return uri;
            }
        }
        return uri;
    }

    /**
     * Añade o quita un ítem de la colección de ítems seleccionados y de paso activar/desactivar
     * la casilla de selección.
     *
     * @param galleria instancia.
     * @param selectedItem que deseamos añadir/quitar.
     */
    public static void toggleSelection(MediaGridFragment galleria, int selectedItem) {

        // The id and Uri are read before any check, so the adapter must exist and the position
        // must be valid.
        long id = galleria.adapter.getItemId(selectedItem);
        Uri uri = galleria.adapter.getUriAt(selectedItem);

        // Validar que tengamos URI y actionMode como prerrequisito
        if (uri == null || galleria.actionMode == null) {
            return;
        }

        // A second tap on the same Uri removes it, so each tap flips membership.
        if (galleria.selectedItems.containsKey(uri)) {
            galleria.selectedItems.remove(uri);
        } else {
            galleria.selectedItems.put(uri, id);
        }

        // Adicionalmente, cerrar el modo de selección si ya no hay nada seleccionado
        int selectedItemsCount = galleria.selectedItems.size();
        // With 3 items selected and an open cursor of 40 rows, the title reads 3 / 40; if the
        // cursor is missing or closed, it reads just 3.
        if (selectedItemsCount > 0) {

            // establecer el texto del ActionBar creado por el callback customizado
            // valor total que podemos hacer solo si tenemos los números
            String totalCount = null;

            // The cursor reference is taken under the adapter's lock, and the count is read only
            // from a cursor that is still open.
            synchronized (galleria) {

                if(galleria.adapter != null &&
                        galleria.adapter.getItemCount() > 0) {
                    Cursor cursor = null;
                    synchronized (galleria.adapter) {
                        cursor = galleria.adapter.cursor;
                    }
                    if(cursor != null &&
                            !cursor.isClosed()) {
                        totalCount = String.valueOf(
                                cursor.getCount());
                    }
                }
            }

            if(totalCount == null) {
                galleria.actionMode.setTitle(String.valueOf(selectedItemsCount));
            } else {
                galleria.actionMode.setTitle(selectedItemsCount + " / " + totalCount);
            }
        } else {
            // Removing the last item ends selection mode entirely, through onDestroyActionMode.
            galleria.clearSelection();
        }

        ((ElementosMultimediaAdapter)galleria.adapter).updateSelection(galleria.selectedItems, selectedItem);
    }

}
