/*
 * Full-screen viewer activity that shows photos and videos in one of three ways: from a MediaStore
 * album, from a list of uris handed over by another app, or as one standalone item.
 * resolveLaunchMode reads the launch intent into mode, collectionId, initialPosition, currentUri
 * and uriList. initializeViewer then calls setupViewer, which settles the mode and builds either a
 * ViewPager2 fed by MediaVisualizadorAdapter or a single fragment. In album mode a CursorLoader
 * with id 3 fills the adapter, and onCollectionLoaded places the pager. currentPosition, carried
 * across restarts and saved state, is the item that every options menu action works on.
 */
package es.telsarix.simplegallery;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import app.storage.FileOperations;
import app.storage.MediaUtils;
import app.storage.SafFileManager;
import app.transfer.OperationResult;
import app.gallery.ui.BaseGalleryActivity;
import app.gallery.ui.EmptyAlbumChecker;
import app.gallery.ui.MediaViewerListener;
import app.gallery.ui.MoveDestinationListener;
import app.gallery.ui.SafResultHandler;
import app.gallery.ui.ViewerOperationCallback;
import app.gallery.ui.ViewerPageChangeListener;
import app.gallery.ui.WallpaperConfirmListener;
import app.gallery.ui.WallpaperTarget;
import app.gallery.ui.fragment.ImageViewerFragment;
import app.gallery.fragment.MediaGridFragment;
import app.gallery.fragment.VideoViewerFragment;
import app.gallery.mode.GalleryMode;
import app.gallery.ui.items.Listener;
import app.media.MediaScanTask;

import es.telsarix.simplegallery.adapters.GalleryAdapter;
import es.telsarix.simplegallery.adapters.MediaVisualizadorAdapter;
import es.telsarix.simplegallery.tareasAsincronas.CargarFondoPantalla;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object that it casts to
 * the Cursor produced by onCreateLoader.
 */
public class VisualizadorMultimedia extends BaseGalleryActivity
        implements LoaderManager.LoaderCallbacks {

    /**
     * COLECCION pages through a MediaStore bucket loaded by the loader. EX_COLECCION pages through
     * external uris held in an in-memory cursor. EX_ELEMENTO_UNICO shows one item in a fragment
     * without a pager. A mode still null after setupViewer closes the viewer.
     */
    public enum ViewerMode { COLECCION, EX_ELEMENTO_UNICO, EX_COLECCION }

    public interface VisualizadorCallbacks {
    }

    public static final String TAG =
            "SG-" + VisualizadorMultimedia.class.getSimpleName();

    /**
     * Whether the single-element fragment shows an image. It is set only during EX_ELEMENTO_UNICO
     * setup and read by the options menu in that mode, where there is no adapter to ask.
     */
    public boolean isImage = false;
    /**
     * When true, onCollectionLoaded finds the first page by matching the MediaStore id of
     * currentUri instead of using initialPosition.
     */
    public boolean locateByUri = false;
    /**
     * Page requested by a launcher start (extra kPosVista), 0 for camera album starts, and -1 when
     * unknown. On the first load a value past the end is clamped to the last page.
     */
    public int initialPosition;
    public Uri currentUri;
    /**
     * External uris from an EXTRA_STREAM list. setupViewer copies them into the adapter's cursor
     * and then clears and nulls this list.
     */
    public List<Uri> uriList;
    /**
     * MediaStore id of the shown item, captured in onRestart so that a reload can return to the
     * same item even if its position changed; -1 means none.
     */
    public long savedItemId = -1L;
    /**
     * MediaStore bucket_id of the album being shown, or -1 when the item belongs to no known
     * bucket. It also filters the loader query in onCreateLoader.
     */
    public long collectionId = -1L;
    /**
     * Index of the page that menu actions and the title use. It is -1 until a load or a restored
     * state sets it, and it is saved under the key "posicionActual".
     */
    public int currentPosition;

    public ViewerMode mode;
    public MediaVisualizadorAdapter adapter;
    public LoaderManager loaderManager;
    public HeadsetPlugReceiver headsetReceiver;
    /**
     * Becomes true once the first load has placed the pager, or when a position was restored.
     * After that, every load is handled as a reload that tries to keep the current item.
     */
    public boolean positionApplied;
    public ImageView normalScreenIcon;
    public FrameLayout singleFileContainer;
    public ViewPager2 pager;
    public ViewPager2.OnPageChangeCallback pageChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These defaults are set before super.onCreate, so a new or recreated activity starts with
        // no mode, no initial page (-1) and no uris.
        this.mode = null;
        this.initialPosition = -1;
        this.currentUri = null;
        this.uriList = null;

        super.onCreate(savedInstanceState);

        final ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {

            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Created once here and registered only between onResume and onPause. onDestroy drops the
        // reference.
        this.headsetReceiver = new HeadsetPlugReceiver();
    }

    /**
     * Paired with createFragment returning null: the viewer builds its own content in setupViewer
     * rather than through a single fragment.
     */
    @Override
    public boolean usesFragment() {
        return false;
    }

    /**
     * Turns the launch intent into mode and the fields it needs. Launcher and camera album starts
     * go straight to COLECCION. Other starts keep only the uris and leave the mode, except for a
     * uri list, to setupViewer. Missing data closes the viewer.
     */
    @Override
    public void resolveLaunchMode() {
        super.resolveLaunchMode();

        // Cleared before parsing, so only uris found in this intent are kept.
        this.currentUri = null;

        final Intent i = this.getIntent();

        if (i != null) {
            // Reset so that the first load computes the page, unless onRestoreInstanceState
            // restores one.
            this.currentPosition = -1;
            final GalleryMode modoLanzamiento = this.launchMode;

            // Starts from the app's own grid carry the album id and the page as extras; a missing
            // extra reads as -1.
            if (modoLanzamiento == GalleryMode.LAUNCHER) {
                // Nos llega el idColeccion y la posicion
                this.collectionId = i.getLongExtra("kIdColeccion", -1L);
                this.initialPosition = i.getIntExtra("kPosVista", -1);
                this.mode = ViewerMode.COLECCION;
            }
            else if (modoLanzamiento == GalleryMode.VISUALIZAR_ALBUM_CAMARA) {
                // A camera album start opens, at page 0, the bucket that holds the intent's data
                // uri. If no bucket is found the mode is cleared, and because currentUri is still
                // null here, setupViewer then closes the viewer.
                this.initialPosition = 0;
                this.mode = ViewerMode.COLECCION;
                this.collectionId = this.getBucketIdFromUri(i.getData());

                if (this.collectionId != -1L) {
                    return;
                }

                this.mode = null;
            }
            else { // Ha sido disparado por otra aplicación
                // get the uri passed to the intent
                if (i.hasExtra(Intent.EXTRA_STREAM)) {
                    // A send intent can carry one uri or a list under EXTRA_STREAM. When the extra
                    // is a list, the single-uri read gives null and the list read follows.
                    this.currentUri = i.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (this.currentUri == null) {
                        // EXTRA_STREAM no contiene una Uri, probamos con una lista
                        this.uriList = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    }
                }
                else {
                    this.currentUri = i.getData();
                }

                // Only a non-empty list fixes the mode here. A single uri leaves mode null, so
                // setupViewer resolves it from the uri itself.
                if (this.uriList != null && !this.uriList.isEmpty()) {
                    this.mode = ViewerMode.EX_COLECCION;
                }

                // Neither a uri nor a list was found, so there is nothing to show.
                if (this.currentUri == null && this.uriList == null) {
                    // No hemos podido obtener los datos Uri del elemento
                    this.closeViewer();
                }
            }
            return;
        }

        // A start without any intent also closes the viewer.
        this.closeViewer();
    }

    @Override
    public int getLayoutId() {
        return R.layout.actividad_visualizador_media;
    }

    @Override
    public Fragment createFragment() {
        return null;
    }

    @Override
    public void initializeViewer() {
        super.initializeViewer();

        // loaderManager must exist before setupViewer runs, because setupViewer starts the album
        // loader through it.
        this.loaderManager = LoaderManager.getInstance(this);

        // Get a reference to the control to exit fullscreen mode
        if (this.normalScreenIcon == null) {
            this.normalScreenIcon =
                    (ImageView) this.findViewById(R.id.iconoNormalScreen);
        }

        // The exit icon is visible only in full screen (see setFullScreen); tapping it restores
        // the normal layout and action bar.
        if (this.normalScreenIcon != null) {
            this.normalScreenIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    VisualizadorMultimedia.this.setFullScreen(false);
                }
            });
        }

        this.setupViewer();
    }

    /**
     * Settles the mode from the launch data and passes external items to the media scanner. It
     * then builds either the pager with its adapter or the single-element fragment. It needs
     * resolveLaunchMode to have run and loaderManager to be set. Any path that leaves mode null
     * ends in closeViewer.
     */
    public void setupViewer() {
        // si nos ha llegado un array de uris
        if ((this.currentUri == null) && (this.uriList != null) && (!this.uriList.isEmpty())) {
            // A list start treats its first uri as the current one, so the mode checks below can
            // inspect it.
            this.currentUri = this.uriList.get(0);
        }

        // si no tenemos definido el modo tenemos que inspeccionar el scheme
        // y discernir entre lanzamiento con file o con content
        if ((this.mode == null) && (this.currentUri != null)) {
            // An item that resolves to a MediaStore bucket is shown inside its whole album instead
            // of on its own, even when another app sent it.
            this.collectionId = this.getBucketIdFromUri(this.currentUri);

            if (this.collectionId != -1L) {
                // el elemento pertenece a una colección del MediaStore
                this.mode = ViewerMode.COLECCION;
                // Forces onCollectionLoaded to compute the first page, locating it by the received
                // uri.
                this.positionApplied = false;
                // la posición inicial se localiza a partir de la uri recibida
                this.locateByUri = true;
            }
            else {
                final String scheme = this.currentUri.getScheme();

                if (scheme != null) {
                    try {
                        // For file uris: below API 29 the item is paged as a one-row external
                        // collection; from API 29 it is shown alone in a fragment.
                        if (scheme.equals("file")) {
                            if (Build.VERSION.SDK_INT < 29) {
                                this.mode = ViewerMode.EX_COLECCION;
                                final String path = this.currentUri.getPath();

                                if (path != null) {
                                    new File(path).exists();
                                }
                            }
                            else {
                                this.mode = ViewerMode.EX_ELEMENTO_UNICO;
                            }
                        }
                        else if (scheme.equals("content")) {
                            // una uri de tipo content que no pertenece al MediaStore
                            this.mode = ViewerMode.EX_ELEMENTO_UNICO;

                            // Below API 29, three sources are tried in turn to find a real file:
                            // the uri's own path, the provider's _data column, and then
                            // SafFileManager.getStoragePath. The first one that names an existing
                            // file replaces currentUri with a file uri and switches to
                            // EX_COLECCION. If none does, the item stays EX_ELEMENTO_UNICO.
                            if (Build.VERSION.SDK_INT < 29) {
                                // android anterior a 29: intentar llegar al fichero por ruta
                                try {
                                    boolean found = false;
                                    final String filePath = this.currentUri.getPath();
                                    File f;

                                    if ((filePath != null) && (f = new File(filePath)).exists()) {
                                        this.currentUri = Uri.fromFile(f);
                                        this.mode = ViewerMode.EX_COLECCION;
                                        found = true;
                                    }

                                    if (!found) {
                                        // pedir la columna _data al proveedor de la uri
                                        String dataPath = null;

                                        try {
                                            final String[] projection = { "_data" };
                                            final ContentResolver resolver =
                                                    this.getApplicationContext().getContentResolver();
                                            Cursor cursor = null;

                                            if (resolver != null) {
                                                try {
                                                    // A query that throws is handled like a provider
                                                    // without a _data column.
                                                    cursor = resolver.query(this.currentUri, projection, null, null, null);
                                                } catch (final Exception e) {
                                                    cursor = null;
                                                }
                                            }

                                            if (cursor != null) {
                                                try {
                                                    // Only the first row is read. An empty cursor or a
                                                    // missing _data column throws, and the outer catch
                                                    // leaves dataPath null.
                                                    cursor.moveToFirst();
                                                    dataPath = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
                                                } finally {
                                                    cursor.close();
                                                }
                                            }

                                            // An empty _data value counts as no path.
                                            if ((dataPath != null) && dataPath.isEmpty()) {
                                                dataPath = null;
                                            }
                                        } catch (final Exception e) {
                                            dataPath = null;
                                        }

                                        if (dataPath != null) {
                                            final File dataFile = new File(dataPath);

                                            if (dataFile.exists()) {
                                                this.currentUri = Uri.fromFile(dataFile);
                                                this.mode = ViewerMode.EX_COLECCION;
                                                found = true;
                                            }
                                        }
                                    }

                                    if (!found) {
                                        // como último recurso se pide la ruta al gestor de ficheros
                                        String realPath;

                                        try {
                                            // The cast expects fileManager to be a SafFileManager.
                                            // Any exception, including from the lookup itself,
                                            // leaves realPath null and the mode unchanged.
                                            realPath = ((SafFileManager) this.fileManager)
                                                    .getStoragePath(this, this.currentUri);
                                        } catch (final Exception e) {
                                            realPath = null;
                                        }

                                        if (realPath != null) {
                                            final File realFile = new File(realPath);

                                            if (realFile.exists()) {
                                                this.currentUri = Uri.fromFile(realFile);
                                                this.mode = ViewerMode.EX_COLECCION;
                                            }
                                        }
                                    }
                                } catch (final Exception e) {
                                }
                            }
                        }
                    } catch (final Exception e) {
                        // Any failure while resolving the scheme falls back to showing the
                        // received uri alone.
                        this.mode = ViewerMode.EX_ELEMENTO_UNICO;
                    }
                }
            }
        }

        // forzar el escaneo de los elementos recibidos desde fuera
        if ((this.mode == null) || (this.mode == ViewerMode.EX_ELEMENTO_UNICO) || (this.mode == ViewerMode.EX_COLECCION)) {
            // External and unresolved starts are announced to the media scanner: the current uri
            // first (for a list start, the first listed uri), then every uri in the list. Each
            // step needs fileManager to be present.
            if ((this.uriList != null) && (!this.uriList.isEmpty()) && (this.mode == ViewerMode.EX_COLECCION)) {
                this.currentUri = this.uriList.get(0);
            }

            if ((this.currentUri != null) && (this.fileManager != null)) {
                SafFileManager.notifyMediaScanner(this, this.currentUri);
            }

            try {
                // Below API 29, the folder of the current item is also checked, and scanned if the
                // MediaStore lists fewer than two items in it. Errors are ignored so that setup
                // continues.
                if (Build.VERSION.SDK_INT < 29) {
                    if ((this.currentUri != null) && (this.fileManager != null)) {
                        this.scanFolderIfNeeded(this.currentUri);
                    }
                }
            } catch (final Exception e) {
            }

            if (this.fileManager != null) {
                if ((this.uriList != null) && (!this.uriList.isEmpty())) {
                    for (final Uri u : this.uriList) {
                        SafFileManager.notifyMediaScanner(this, u);
                    }
                }
            }
        }

        // An unknown scheme or a failed album lookup leaves no mode, and the viewer closes.
        if (this.mode == null) {
            this.closeViewer();
            return;
        }

        // Both paged modes hide the single-element container and use the ViewPager2 with a fresh
        // adapter.
        if (this.mode != ViewerMode.EX_ELEMENTO_UNICO) {
            if (this.singleFileContainer != null) {
                this.singleFileContainer.setVisibility(View.GONE);
            }

            this.singleFileContainer = null;
            this.pager = (ViewPager2) this.findViewById(R.id.visualizadorContenidoAlbumDirectorio);

            if (this.pager != null) {
                this.adapter = new MediaVisualizadorAdapter(this);
                // Keeps one page built on each side of the visible one.
                this.pager.setOffscreenPageLimit(1);
                this.pager.setAdapter(this.adapter);

                // Receives this activity; the callback is unregistered in onDestroy before the
                // pager is released.
                this.pageChangeListener = new ViewerPageChangeListener(this);
                this.pager.registerOnPageChangeCallback(this.pageChangeListener);

                this.pager.setVisibility(View.VISIBLE);

                if (this.mode == ViewerMode.COLECCION) {
                    // Loader id 3 runs the album query from onCreateLoader. Its cursor arrives in
                    // onLoadFinished and then onCollectionLoaded, and onDestroy destroys the same
                    // id.
                    this.loaderManager.initLoader(3, null, this);
                }
                else if (this.mode == ViewerMode.EX_COLECCION) {
                    // las uris recibidas se sirven al adaptador mediante un cursor en memoria
                    final MatrixCursor cursor =
                            new MatrixCursor(new String[] { "colUriKey" });

                    // Each external uri becomes one row in the single column colUriKey. For
                    // example, a list of three shared uris gives three rows, and the options menu
                    // later reads column 0 of a row back as the item's uri.
                    if ((this.mode == ViewerMode.EX_COLECCION) && (this.uriList != null) && (!this.uriList.isEmpty())) {
                        for (final Uri itemURI : this.uriList) {
                            cursor.newRow().add("colUriKey", itemURI.toString());
                        }

                        // Once the uris are in the cursor the list is emptied and dropped; from
                        // here on the cursor is the only copy.
                        this.uriList.clear();
                        this.uriList = null;
                    }
                    else if ((this.mode == ViewerMode.EX_COLECCION) && (this.currentUri != null)) {
                        // Without a list, the single resolved uri becomes a one-row collection.
                        cursor.newRow().add("colUriKey", this.currentUri.toString());
                    }

                    // uriMode marks rows as holding uris rather than MediaStore columns. The
                    // options menu checks it to decide how to learn an item's media type.
                    this.adapter.uriMode = true;
                    this.adapter.swapCursor(cursor, true, true);
                }
                else {
                    this.closeViewer();
                }
            }
        }
        else {
            // Single-element mode: the pager is hidden and dropped, and a fragment fills the
            // visualizarUnicoFichero container.
            if (this.pager != null) {
                this.pager.setVisibility(View.GONE);
            }

            this.pager = null;
            this.singleFileContainer = (FrameLayout)
                    this.findViewById(R.id.visualizarUnicoFichero);

            if (this.singleFileContainer != null && this.currentUri != null) {
                final Intent i = this.getIntent();

                String mime = null;
                boolean isImage = true;
                // mirar si el mime type está en el intent y si no
                // pedirlo al resolver
                boolean mimeOk = false;

                // The intent's own type is tried first. charAt(0) throws when the type is null,
                // and the catch absorbs it.
                try {
                    mime = i.getType();
                    mime.charAt(0);
                } catch (Exception e) {
                }

                // A type is recognised by substring: image/jpeg contains "image" and is shown as
                // an image, and video/mp4 contains "video" and is shown as a video. Anything else
                // leaves mimeOk false.
                if (mime != null) {
                    if (mime.contains("image")) {
                        isImage = true;
                        mimeOk = true;
                    }
                    else if (mime.contains("video")) {
                        isImage = false;
                        mimeOk = true;
                    }
                }

                // Second chance: the type that the content resolver reports for currentUri, tested
                // the same way.
                if (!mimeOk) {
                    // El intent no trae un tipo válido y usamos el del resolver
                    final ContentResolver cr =
                            this.getContentResolver();

                    try {
                        mime = cr.getType(this.currentUri);
                        mime.charAt(0);
                    } catch (Exception e) { }

                    if (mime != null) {
                        if (mime.contains("image")) {
                            isImage = true;
                            mimeOk = true;
                        }
                        else if (mime.contains("video")) {
                            isImage = false;
                            mimeOk = true;
                        }
                    }
                }

                // Neither source gave an image or video type, so the item cannot be shown, and the
                // viewer reports an unexpected error and closes.
                if (!mimeOk) {
                    MediaUtils.showToast(this,
                            R.string.errorNoEsperadoContactaDesarrollador);

                    this.closeViewer();
                }
                else {
                    // tenemos un mime valido
                    final Fragment f;
                    final Bundle args;
                    final FragmentManager fm = this.getSupportFragmentManager();
                    final FragmentTransaction ft = fm.beginTransaction();

                    // Both fragments receive the uri under "uriFichero"; only the image fragment
                    // also gets "flagElementoUnico" set to true.
                    if (isImage) {
                        args = new Bundle();

                        args.putParcelable("uriFichero", this.currentUri);
                        args.putBoolean(
                                "flagElementoUnico",
                                true);

                        f = new ImageViewerFragment();
                        f.setArguments(args);
                    }
                    else {
                        args = new Bundle();

                        args.putParcelable("uriFichero", this.currentUri);

                        f = new VideoViewerFragment();
                        f.setArguments(args);
                    }

                    ft.add(R.id.visualizarUnicoFichero, f);
                    // Recorded for the options menu, which decides editing, wallpaper and sharing
                    // from it in this mode.
                    this.isImage = isImage;
                    this.singleFileContainer.setVisibility(View.VISIBLE);

                    ft.commit();

                    // actualizar título si es posible
                    try {
                        // The title keeps the activity default when the display name is null or
                        // empty, or when the lookup or the cast throws.
                        String titulo =
                                ((SafFileManager) this.fileManager).getDisplayName(this, this.currentUri);

                        if ((titulo != null) && (!titulo.isEmpty())) {
                            this.setTitle(titulo);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Name of the item at a pager position, taken from the adapter's getDisplayName with withName
     * passed through. Returns null when there is no adapter, as in single-element mode, or when
     * the adapter throws.
     */
    public String getItemPath(
            final int position,
            final boolean withName) {
        try {
            final MediaVisualizadorAdapter adapter =
                    this.adapter;

            if (adapter != null) {

                return adapter.getDisplayName(
                            position, withName);
            }
        } catch (Exception e) {
        }

        return (null);
    }

    /**
     * Runs back navigation and then finish. If either throws, both are retried after 200 ms on a
     * Handler of the current thread. A NullPointerException from the retried onBackPressed is
     * ignored, so finish still runs.
     */
    public final void closeViewer() {
        try {
            onBackPressed();
            finish();
        } catch (final Exception e) {
            // si no se puede cerrar de forma normal lo forzamos
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        VisualizadorMultimedia.this.
                                onBackPressed();
                    } catch (final NullPointerException npeEx) {
                    }

                    VisualizadorMultimedia.this.
                            finish();
                }
            }, 200L);
        }
    }

    /**
     * Counts the images and videos that the MediaStore lists directly inside the folder of uri.
     * When there are fewer than two, it scans that folder on a new thread with MediaScanTask. It
     * returns without scanning if the folder path cannot be derived or the count query fails.
     */
    public void scanFolderIfNeeded(final Uri uri) {
        final Uri sUriExternal = MediaStore.Files.getContentUri("external");

        final String[] projectionCountFiles =
                { " COUNT(DISTINCT _data) AS NUM" };

        String pathDirectory;

        try {
            // directorio que contiene el elemento
            pathDirectory = uri.getPath();

            // The file name is stripped: /pics/a.jpg gives /pics. A path that already ends in a
            // slash is kept as it is.
            if (!pathDirectory.endsWith("/")) {
                pathDirectory = pathDirectory.substring(0, pathDirectory.lastIndexOf("/"));
            }
        } catch (Exception ex) {
            // no podemos obtener el path
            return;
        }

        // ficheros directamente dentro del directorio, sin contar subdirectorios
        final String[] queryCountArguments =
                {
                        pathDirectory + "/%",
                        pathDirectory + "/%/%"
                };

        Cursor cursor = null;
        int count;

        try {
            final ContentResolver mResolver = this.getContentResolver();
            // Once wrapped in an outer pair of parentheses, the selection reads (media_type=1 OR
            // media_type=3) AND _data LIKE '/pics/%' AND (_data NOT LIKE '/pics/%/%'). That
            // matches images and videos whose path is under /pics but not inside any subfolder of
            // it.
            if (mResolver != null)
                cursor =
                        mResolver.query(
                            sUriExternal,
                            projectionCountFiles,
                            "media_type=1 OR media_type=3) AND _data LIKE ?  AND (_data NOT LIKE ? ",
                            queryCountArguments,
                            null);

            if (cursor == null) {
                return;
            }

            final int indexNumFiles =
                    cursor.getColumnIndex("NUM");

            // An empty result counts as zero items. A value that is not a number throws and ends
            // the method without a scan.
            count = cursor.moveToFirst()
                    ? Integer.valueOf(cursor.getString(indexNumFiles))
                    : 0;
        } catch (Exception ex) {
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Zero or one indexed item, for example a folder whose only known file is the one just
        // opened, starts the scan; two or more are taken as already indexed.
        if (count < 2) {
            // lanzamos el escaneo del directorio
            final MediaViewerListener listener = new MediaViewerListener(this);

            try {
                new Thread(new MediaScanTask(this.getApplicationContext(), pathDirectory, listener)).start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Below API 29, a change notification on the files uri is sent first. The album cursor
     * registers that uri in onCollectionLoaded, so the loader reloads. In album mode the current
     * item's id is then saved, so that the reload can return to it.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        if (Build.VERSION.SDK_INT < 29) {
            final ContentResolver resolver =
                    this.getContentResolver();

            if (resolver != null) {
                final Uri uri =
                        MediaUtils.getFilesUri();

                if (uri != null) {
                    resolver.notifyChange(uri, null);
                }
            }
        }

        if ((this.mode == ViewerMode.COLECCION) && (this.adapter != null)) {
            // guardar el elemento actual para recolocarlo tras la recarga
            this.savedItemId = this.adapter.getItemId(this.currentPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored.
        try {
            this.unregisterReceiver(this.headsetReceiver);
        } catch (final IllegalArgumentException iaEx) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so headset events reach the viewer only while it
        // is in the foreground.
        this.registerReceiver(
                this.headsetReceiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /**
     * On an ACTION_HEADSET_PLUG broadcast whose "state" extra is 0 (headset removed), asks every
     * observer in the adapter to pause playback. A missing extra reads as -1 and is ignored.
     * Nothing happens in single-element mode, where adapter stays null.
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            final String action = intent.getAction();

            // auriculares desconectados
            if (action != null
                    && Intent.ACTION_HEADSET_PLUG.equals(action)
                    && intent.getIntExtra("state", -1) == 0) {
                final MediaVisualizadorAdapter adapter = VisualizadorMultimedia.this.adapter;

                if (adapter != null) {

                    for (final Listener o : adapter.observers) {
                        o.pausePlayback();
                    }
                }
            }
        }
    }

    /**
     * SafFileManager.getUriKind, with the storage's refusal (no granted folder holds the item)
     * taken as a failure to map the uri: 0, so the received uri is used unchanged.
     */
    private int getUriKindOrPlain(final Uri uri) {
        try {
            return app.storage.saf.SafFileManager.getUriKind(this, uri);
        } catch (final SecurityException e) {
            return 0;
        }
    }

    /**
     * Returns the MediaStore bucket_id of the item behind uri. It gives -1 when uri or its scheme
     * is null, when the item is not in the MediaStore, or when the query does not match exactly
     * one row. content uris are looked up by their id; file uris below API 29 are matched by a
     * LIKE on _data. Other schemes, and file uris from API 29, give -1.
     */
    public final long getBucketIdFromUri(final Uri uri) {
        if (uri != null) {

            final String scheme = uri.getScheme();

            if (scheme != null) {
                ContentResolver resolver = this.getContentResolver();

                final Uri uriFinal;

                // From API 29, a uri that getUriKindOrPlain recognises is mapped by
                // MediaStore.getMediaUri to its MediaStore uri. A SecurityException keeps the
                // original uri only when READ_EXTERNAL_STORAGE is granted. In every case a null
                // result falls back to the original uri.
                if ((Build.VERSION.SDK_INT >= 29) && (this.getUriKindOrPlain(uri) != 0)) {
                    Uri potUri;

                    try {
                        potUri = MediaStore.getMediaUri(this, uri);
                    } catch (IllegalArgumentException ia) {
                        potUri = null;
                    } catch (SecurityException se) {
                        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                            potUri = uri;
                        }
                        else {
                            potUri = null;
                        }
                    }

                    if (potUri == null) {
                        potUri = uri;
                    }

                    uriFinal = potUri;
                }
                else {
                    uriFinal = uri;
                }

                Uri contentUri = MediaUtils.getFilesUri();
                final String[] queryProjection =
                        { "bucket_id" };
                final String selection;
                final String[] selectionArgs;

                if ((resolver != null) && (scheme.equals("content"))) {
                    final long mediaId =
                            this.getMediaIdFromUri(uriFinal);

                    // With no MediaStore id the resolver is dropped, which skips the query below
                    // and returns -1.
                    if (mediaId == -1L) {
                        // la uri no pertenece al MediaStore
                        resolver = null;
                    }

                    if (contentUri != null) {
                        // The id is appended to the files uri, so the query targets that one row
                        // and needs no selection. For example, id 42 queries the files uri ending
                        // in /42.
                        contentUri = ContentUris.withAppendedId(contentUri, mediaId);
                    }

                    selection = null;
                    selectionArgs = null;
                }
                else if ((resolver == null) || (!scheme.equals("file")) || (Build.VERSION.SDK_INT >= 29)) {
                    // A missing resolver, a scheme other than file, or any file uri from API 29
                    // skips the query.
                    resolver = null;
                    selection = null;
                    selectionArgs = null;
                }
                else {
                    final String path =
                            uriFinal.getPath();

                    if (path != null) {
                        // The path may appear anywhere in _data: /pics/a.jpg becomes
                        // %/pics/a.jpg%. If a second row such as /pics/a.jpg.old also matches, the
                        // count is 2 and no bucket is returned.
                        selectionArgs =
                                new String[] { "%" + path + "%" };
                        selection = "_data LIKE ?";
                    }
                    else {
                        selection = null;
                        selectionArgs = null;
                    }
                }

                if ((resolver != null) && (contentUri != null)) {

                    try (Cursor cursor = resolver.query(contentUri, queryProjection, selection, selectionArgs, null)) {

                        // solo vale una única coincidencia
                        if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() == 1) && cursor.moveToFirst()) {
                            final int idxBucketID =
                                    cursor.getColumnIndex("bucket_id");

                            if (idxBucketID != -1) {

                                try {
                                    return cursor.getLong(idxBucketID);
                                } catch (final Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        }

        return (-1L);
    }

    /**
     * Only content uris are passed to MediaUtils.getIdFromUri; a null uri or any other scheme
     * gives -1.
     */
    public final long getMediaIdFromUri(final Uri uri) {
        if (uri != null) {

            final String scheme =
                    uri.getScheme();

            if ((scheme != null)
                 && (scheme.equals("content"))) {
                return MediaUtils.getIdFromUri(uri);
            }
        }

        return (-1L);
    }

    /**
     * Sets the title to the name of the item at position. A null name with an empty adapter is
     * left silent, because the empty album is handled elsewhere. Otherwise a toast reports the
     * failure and the title becomes "-".
     */
    public void updateTitle(final int position) {
        String titulo =
                this.getItemPath(
                    position, false);

        if (titulo == null) {
            if (this.adapter != null && this.adapter.getItemCount() == 0) {
                // Empty folder
                return;
            }

            MediaUtils.showToast(
                    this,
                    R.string.errorObtenerTitulo);

            titulo = "-";
        }

        this.setTitle(titulo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that a recreated activity reopens on the same page; onRestoreInstanceState
        // reads it back.
        outState.putInt("posicionActual", this.currentPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.currentPosition = savedInstanceState.getInt("posicionActual", -1);

            // A restored position is kept as is. Setting positionApplied makes onCollectionLoaded
            // skip the start-position calculation and treat the load as a reload.
            if (this.currentPosition != -1) {
                // la posición ya está establecida, no hay que calcularla al cargar
                this.positionApplied = true;
            }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The exit icon is shown only in full screen, because the action bar holding the menu is then
     * hidden. Entering full screen sets immersive sticky flags that hide the status and navigation
     * bars, and hides the action bar. Leaving it clears every flag with 0 and shows the bar again.
     */
    public void setFullScreen(final boolean fullscreen) {

        if (this.normalScreenIcon == null) {
            this.normalScreenIcon =
                    (ImageView) this.findViewById(R.id.iconoNormalScreen);
        }

        if (this.normalScreenIcon != null) {
            this.normalScreenIcon.setVisibility(
                fullscreen ? View.VISIBLE : View.INVISIBLE);
        }

        final View decorView =
                this.getWindow().getDecorView();
        final ActionBar actionBar =
                this.getSupportActionBar();

        if (fullscreen) {
            // Hide the status bar and the navigation bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(uiOptions);

            if (actionBar != null) {
                actionBar.hide();
            }
        }
        else {
            // Show the status bar.
            decorView.setSystemUiVisibility(0);

            if (actionBar != null) {
                actionBar.show();
            }
        }

    }

    /**
     * Builds the album query over the MediaStore files uri: images and videos (media_type 1 or 3),
     * limited to collectionId when it is known, and ordered newest modification first, so
     * initialPosition counts from the most recently modified item. id and args are not used. If
     * the files uri is unavailable, a bare Loader is returned instead.
     */
    @Override
    public Loader<Cursor> onCreateLoader(
            final int id,
            final Bundle args) {
        final Uri uri =
                MediaUtils.getFilesUri();

        if (uri != null) {
            final long bucketId = this.collectionId;

            return (new CursorLoader(
                    this,
                    uri,
                    new String[] {
                            "_id",
                            "title",
                            "media_type",
                            "_display_name",
                            "_size",
                            "width",
                            "height",
                            "date_modified",
                            "orientation",
                            "mime_type",
                    },
                    bucketId != -1L
                        ? "(media_type=1 OR media_type=3) AND bucket_id=?"
                        : "(media_type=1 OR media_type=3)",
                    bucketId != -1L
                        ? new String[] { String.valueOf(bucketId) }
                        : null,
                    "date_modified DESC"
            ));
        }

        return (new Loader<>(this));
    }

    @Override
    public void onLoadFinished(
            final Loader loader,
            final Object data) {
        // The cast matches the cursor that the album loader produces.
        this.onCollectionLoaded((Cursor) data);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // In album mode the adapter's cursor is replaced with null, because the loader's cursor is
        // no longer valid after a reset.
        if (this.mode == ViewerMode.COLECCION) {
            final MediaVisualizadorAdapter adapter =
                    this.adapter;

            if (adapter != null) {
                adapter.swapCursor(null, false, true);
            }
        }
    }

    /**
     * Applies a new album cursor to the adapter and places the pager. On the first load it picks
     * the start page from initialPosition or from currentUri's id; on later loads it tries to
     * return to savedItemId. An empty album is checked again later by EmptyAlbumChecker. A call
     * outside album mode, or without an adapter, shows an error and closes.
     */
    public void onCollectionLoaded(final Cursor data) {
        if ((this.mode == ViewerMode.COLECCION) && (this.adapter != null)) {
            final ContentResolver resolver =
                    this.getContentResolver();

            // Tying the cursor to the files uri is what lets the notifyChange in onRestart refresh
            // this album.
            if ((resolver != null) && (data != null) && (!data.isClosed())) {
                // Ensure the navigation will be updated on updates too
                data.setNotificationUri(resolver, MediaUtils.getFilesUri());
            }

            boolean smoothScroll = false;

            if ((data != null) && (!data.isClosed())) {
                this.adapter.swapCursor(data, false, true);
            }

            final int itemCount =
                    this.adapter.getItemCount();

            if (itemCount > 0) {

                if (!this.positionApplied) {
                    // primera carga: calcular la posición inicial
                    final int position = this.initialPosition;

                    // A launcher page of 0 or more is used as given; -1 means locate the item by
                    // uri, or start at page 0.
                    if (position <= -1) {

                        if (this.locateByUri) {
                            Uri uriFinal = this.currentUri;

                            if (uriFinal != null) {

                                // Applies the same API 29 mapping as getBucketIdFromUri, so the id
                                // compared here is the one the album rows carry.
                                if ((Build.VERSION.SDK_INT >= 29) && (this.getUriKindOrPlain(uriFinal) != 0)) {
                                    try {
                                        uriFinal = MediaStore.getMediaUri(this, this.currentUri);
                                    } catch (final Exception ex) {
                                    }

                                    if (uriFinal == null) {
                                        uriFinal = this.currentUri;
                                    }
                                }

                                final long itemId =
                                        this.getMediaIdFromUri(uriFinal);

                                // If no id can be read, currentPosition keeps its earlier value
                                // (-1 after resolveLaunchMode), and the clamp below turns it into
                                // 0.
                                if (itemId != -1L) {
                                    this.currentPosition =
                                        this.adapter.getPositionForId(itemId);
                                }
                            }
                            else {
                                this.currentPosition = 0;
                            }
                        }
                        else {
                            this.currentPosition = 0;
                        }
                    }
                    else {
                        this.currentPosition = position;
                    }

                    // Clamps to the cursor: with 3 items, a requested page 5 becomes 2 and -1
                    // becomes 0.
                    if (this.currentPosition >= itemCount) {
                        this.currentPosition = itemCount - 1;
                    }
                    else if (this.currentPosition < 0) {
                        this.currentPosition = 0;
                    }

                    if (this.pager != null) {
                        // The first placement is not animated.
                        this.pager.setCurrentItem(this.currentPosition, false);
                    }

                    this.positionApplied = true;
                }
                else {
                    // recarga: recolocar el elemento guardado si sigue existiendo
                    if ((this.savedItemId != -1L) && this.adapter.containsItem(this.savedItemId)) {
                        // Reload with the saved item still present: the pager follows it, for
                        // example from page 4 to page 3 when a newer item disappears. savedItemId
                        // is cleared once the item has moved, and kept while its position is
                        // unchanged.
                        final int previousPosition = this.currentPosition;

                        this.currentPosition =
                                this.adapter.getPositionForId(this.savedItemId);

                        if (previousPosition != this.currentPosition) {
                            this.savedItemId = -1L;
                        }
                    }
                    else {
                        // The saved item is gone, or none was saved, so the current index is kept
                        // and any page change is animated.
                        smoothScroll = true;
                    }

                    int newPosition = this.currentPosition;

                    // An index past the end, for example after the last item was deleted, moves to
                    // the new last page. A negative index leaves currentPosition unchanged.
                    if (newPosition >= itemCount) {
                        newPosition = itemCount - 1;
                    }

                    if (newPosition > -1) {
                        this.currentPosition = newPosition;
                    }

                    // Moves the pager only when it is not already on that page.
                    if (this.pager != null && this.pager.getCurrentItem() != this.currentPosition) {
                        this.pager.setCurrentItem(this.currentPosition, smoothScroll);
                    }
                }

                // After either kind of load, the title follows the chosen page.
                this.updateTitle(this.currentPosition);
                return;
            }

            // la colección está vacía: se comprueba de nuevo tras un retardo
            new Handler()
                .postDelayed(
                        new EmptyAlbumChecker(this),
                        350L);
            return;
        }

        // error no esperado, contactar con el desarrollador
        MediaUtils.showToast(
                this,
                R.string.errorNoEsperadoContactaDesarrollador);

        this.closeViewer();
    }

    /**
     * The viewer menu is inflated only once a mode is known. clear() avoids duplicate items when
     * the menu is rebuilt. Overflow icons are made visible through AppCompat's MenuBuilder, and
     * any failure there is ignored.
     */
    @Override
    public boolean onCreateOptionsMenu(
            final Menu menu) {
        if (this.mode != null) {

            menu.clear();

            this.getMenuInflater().inflate(R.menu.menu_visualizador_media, menu);

            try {
                // mostrar los iconos en el menú desplegable
                if (menu instanceof MenuBuilder) {
                    ((MenuBuilder) menu).setOptionalIconsVisible(true);
                }

            } catch (final Exception e) {
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases what setup created: the album loader, which exists only in COLECCION mode, then the
     * pager callback and adapter, then the view references, before the base class runs.
     */
    @Override
    public void onDestroy() {
        final LoaderManager manager = this.loaderManager;

        if (manager != null && this.mode == ViewerMode.COLECCION) {
            manager.destroyLoader(3);
        }

        this.loaderManager = null;

        if (this.pager != null && this.pageChangeListener != null) {
            this.pager.unregisterOnPageChangeCallback(this.pageChangeListener);
        }

        if (this.pager != null) {
            this.pager.setAdapter(null);
        }

        this.pager = null;
        this.pageChangeListener = null;
        this.adapter = null;

        if (this.normalScreenIcon != null) {
            this.normalScreenIcon.setImageDrawable(null);
        }

        this.normalScreenIcon = null;

        if (this.singleFileContainer != null) {
            this.singleFileContainer.removeAllViews();
        }

        this.singleFileContainer = null;
        this.headsetReceiver = null;

        super.onDestroy();
    }

    /**
     * First works out whether the current item is an image and what its uri is; the actions below
     * use these two values. Then dispatches on the menu id. Every handled id returns true, and any
     * other id returns false.
     */
    @Override
    public boolean onOptionsItemSelected(
            final MenuItem item) {
        boolean esImagen = false;
        final Uri currentItemUri;
        final MediaVisualizadorAdapter currentAdapter = this.adapter;

        // currentItemUri is the current element's uri and is used by every action below, not only
        // delete. In the pager modes the type comes from the adapter; in single-element mode it
        // comes from the field set when the fragment was created.
        if ((this.mode != ViewerMode.EX_ELEMENTO_UNICO)
            && (currentAdapter != null)) {
            // We must check the type before continue
            // (The type can be any of image or video)
            if (currentAdapter.uriMode) {
                // en modo uri el tipo se pide al resolver
                Cursor cursor = null;

                try {
                    // In uri mode, column 0 of the current row holds the item uri (colUriKey), and
                    // the resolver is asked for its media_type. Any failure counts as not an
                    // image.
                    if (GalleryAdapter.moveToPosition(currentAdapter.cursor, this.currentPosition)) {
                        final Uri itemUri = Uri.parse(currentAdapter.cursor.getString(0));

                        cursor = currentAdapter.queryUri(currentAdapter.appContext, new String[] { "media_type" }, itemUri);

                        if (cursor != null) {
                            final int mediaType = cursor.getInt(0);

                            if (!cursor.isClosed()) {
                                cursor.close();
                            }

                            esImagen = (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                        }
                    }
                } catch (final Exception e) {
                    esImagen = false;
                } finally {
                    if ((cursor != null) && (!cursor.isClosed())) {
                        cursor.close();
                    }
                }
            }
            else if (GalleryAdapter.moveToPosition(currentAdapter.cursor, this.currentPosition)) {
                final int columnIndex = currentAdapter.cursor.getColumnIndex("media_type");

                // Album rows carry media_type directly. MEDIA_TYPE_IMAGE is 1, so a video (3) or a
                // missing column gives false.
                esImagen = (columnIndex != -1) && (currentAdapter.cursor.getInt(columnIndex) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            }

            // Uses this.adapter, which is the same object as currentAdapter at this point.
            currentItemUri = this.adapter.getUri(this.currentPosition);
        }
        else {
            // Single-element mode uses the fields set when its fragment was created.
            esImagen = this.isImage;
            currentItemUri = this.currentUri;
        }

        final int id =
                item.getItemId();

        // Delete asks for confirmation. Only the yes button acts, calling
        // SafFileManager.deleteElement with a ViewerOperationCallback built on this activity.
        // Nothing happens if fileManager is null, and an exception from the call is ignored.
        if (id == R.id.accionBorrar) {

            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(
                            this,
                            R.style.temaCustomDialogos);

            builder.setTitle(R.string.preguntaBorradoSingular);
            builder.setMessage(R.string.really_quit);
            builder
                .setPositiveButton(
                    R.string.yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {

                            final ViewerOperationCallback viewerCallback =
                                    new ViewerOperationCallback(VisualizadorMultimedia.this);

                            final FileOperations operations = VisualizadorMultimedia.this.fileManager;

                            if (operations != null) {

                                try {
                                    ((SafFileManager) operations).deleteElement(
                                                VisualizadorMultimedia.this,
                                                currentItemUri,
                                                -1L,
                                                null,
                                                viewerCallback);
                                } catch (final Exception e) { }
                            }
                        }
                })
                .setNegativeButton(
                    R.string.no,
                    null)
                .setIcon(R.drawable.alerta);

            MediaUtils.showDialog(this, builder.create());

            return (true);
        }
        else if (id == R.id.accionCompartir) {

            if (currentItemUri == null) {
                return (true);
            }

            final Intent intent =
                    new Intent(Intent.ACTION_SEND);

            // toShareableUri may return null, and then nothing is shared.
            final Uri compatShareUri =
                    MediaGridFragment.
                            toShareableUri(
                                this,
                                currentItemUri);

            if (compatShareUri == null) {
                return (true);
            }

            // In the pager modes the MIME family comes from esImagen. In single-element mode only
            // the data uri is set.
            if ((this.mode != ViewerMode.EX_ELEMENTO_UNICO)
                && (this.adapter != null)) {

                if (esImagen) {
                    intent.setDataAndType(
                            compatShareUri,
                            "image/*");
                }
                else {
                    intent.setDataAndType(
                            compatShareUri,
                            "video/*");
                }
            }
            else {
                intent.setData(compatShareUri);
            }

            intent.putExtra(Intent.EXTRA_STREAM, compatShareUri);
            // The receiving app gets read permission on the shared uri, and the chooser opens only
            // when some app can handle the intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (intent.resolveActivity(this.getPackageManager()) != null) {
                this.startActivity(
                        Intent.createChooser(
                                intent,
                                this.getResources()
                                        .getText(R.string.compartirCon)));
            }

            return (true);
        }
        else if (id == android.R.id.home) {
            this.onBackPressed();
            return (true);
        }
        else if (id == R.id.accionEditarImagen) {

            // Only images can be edited. The editor is started for result with request code 131
            // and is told, through fAbiertoFromViewer, that it was opened from the viewer.
            if (esImagen && currentItemUri != null) {
                this.getSharedPreferences(
                        this.getPackageName() + "_preferences",
                        Context.MODE_PRIVATE);

                final Intent intent =
                        new Intent(this, EditorImagen.class);

                intent.putExtra("fAbiertoFromViewer", true);

                // If an editor is already in the task, the activities above it are cleared and
                // that instance receives the intent instead of a new one being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                intent.setDataAndType(
                        currentItemUri,
                        "image/*");

                if (intent.resolveActivity(this.getPackageManager()) != null) {
                    this.startActivityForResult(
                            intent,
                            131);
                }
            }
            else {
                MediaUtils.showToast(
                        this,
                        R.string.tipoElementoEditarErroneo);
            }

            return (true);
        }
        else if (id == R.id.accionMostrarPropiedades) {
            String mensajeProps = null;

            // Properties are built only in album mode, where the adapter's cursor holds the
            // MediaStore columns; other modes show errorObtenerPropiedades.
            if (this.mode == ViewerMode.COLECCION) {
                final String titulo =
                        (String) this.getTitle();
                String tamano = "";
                String width = "";
                String height = "";
                String ruta = "";
                String fecha = "";

                try {
                    // SIZE
                    final long tamanoBytes = this.adapter != null
                            ? this.adapter.getColumnValue(this.currentPosition, "_size", -1L)
                            : -1L;

                    if (tamanoBytes == -1L) {
                        tamano = "";
                    }
                    else {

                        // Uses decimal units with two decimals: 2500000 bytes gives 2.50 MB, 1500
                        // gives 1.50 KB and 800 gives 800 B. Exactly 1000000 is not above the MB
                        // bound and gives 1000.00 KB.
                        if (tamanoBytes > 1000000L) {
                            tamano = String.format(Locale.ENGLISH, "%.2f", ((float) tamanoBytes / 1000000.0f)) + " MB";
                        }
                        else if (tamanoBytes > 1000L) {
                            tamano = String.format(Locale.ENGLISH, "%.2f", ((float) tamanoBytes / 1000.0f)) + " KB";
                        }
                        else {
                            tamano = String.valueOf(tamanoBytes) + " B";
                        }
                    }

                    // WIDTH AND HEIGHT
                    int anchura = 0;
                    int altura = 0;

                    if (this.adapter != null) {
                        anchura = this.adapter.getColumnValue(this.currentPosition, "width", 0);
                        altura = this.adapter.getColumnValue(this.currentPosition, "height", 0);
                    }

                    // A width or height of 0, which is also the default without an adapter, leaves
                    // that field blank.
                    width = (anchura == 0) ? "" : String.valueOf(anchura);
                    height = (altura == 0) ? "" : String.valueOf(altura);

                    // PATH
                    final ContentResolver resolver =
                            this.getContentResolver();
                    long itemId;

                    // The path is looked up by the item's MediaStore id. A missing resolver,
                    // adapter or id leaves it blank.
                    final String path
                        = resolver != null
                                && this.adapter != null
                                && (itemId = this.adapter.getItemId(this.currentPosition)) != -1L
                                    ? GalleryAdapter.getFilePath(resolver, itemId)
                                    : null;

                    ruta = (path == null) ? "" : path;

                    // DATE
                    try {
                        final long time = this.adapter != null
                                ? this.adapter.getColumnValue(this.currentPosition, "date_modified", -1L)
                                : -1L;

                        if (time != -1L) {
                            final Calendar calendarioPropMod =
                                    Calendar.getInstance();
                            // date_modified is stored in seconds, while Calendar takes
                            // milliseconds, hence the factor of 1000.
                            calendarioPropMod
                                    .setTimeInMillis(time * 1000L);
                            // Formatted with the locale of the current configuration, with weekday
                            // and month names spelled out.
                            final SimpleDateFormat sdf =
                                    new SimpleDateFormat(
                                            "EEE, dd MMMM yyyy HH:mm:ss",
                                            this
                                                    .getResources()
                                                    .getConfiguration().locale);
                            fecha =
                                    sdf
                                            .format(
                                                    calendarioPropMod
                                                            .getTime());
                        }
                    } catch (final Exception e) { }
                } catch (final Exception e) {
                }

                final Context context = this.getApplicationContext();

                // Five labelled sections separated by blank lines. A value that failed to load
                // appears empty rather than stopping the dialog.
                mensajeProps =
                        context.getString(R.string.nombre) + ":\n"
                                + titulo + "\n\n"
                                + context.getString(R.string.tamano) + ":\n"
                                + tamano + "\n\n"
                                + context.getString(R.string.dimensiones) + ":\n"
                                + width + " x " + height + "\n\n"
                                + context.getString(R.string.ruta) + ":\n"
                                + ruta + "\n\n"
                                + context.getString(R.string.fecha) + ":\n"
                                + fecha + "\n\n";
            }

            final int errorId;

            // errorId is set before the dialog is shown, so if showing it throws, the
            // unexpected-error toast follows.
            if (mensajeProps != null) {
                errorId = R.string.errorNoEsperadoContactaDesarrollador;

                try {
                    // dialogo con las propiedades del elemento
                    final AlertDialog.Builder builder =
                            new AlertDialog.Builder(this);

                    builder.setTitle(R.string.propiedadesElementoMultimedia);
                    builder.setMessage(mensajeProps);

                    MediaUtils.showDialog(this, builder.create());
                    return (true);

                } catch (final Exception e) {
                }
            }
            else {
                errorId = R.string.errorObtenerPropiedades;
            }

            MediaUtils.showToast(
                    this,
                    errorId);

            return (true);
        }
        else if (id == R.id.accionEstablecerFondoPantalla) {

            // Only images can become wallpaper. From API 24, the user picks the target screen from
            // lugaresConfigurarFondoPantalla through WallpaperConfirmListener, and WallpaperTarget
            // holds the task and the uri for it. Older versions run CargarFondoPantalla on the uri
            // right away.
            if (esImagen && currentItemUri != null) {
                final CargarFondoPantalla taskInicializar =
                        new CargarFondoPantalla(this);

                if (Build.VERSION.SDK_INT >= 24) {
                    // preguntar en qué pantalla se establece el fondo
                    final WallpaperTarget target =
                            new WallpaperTarget(
                                    this,
                                    taskInicializar,
                                    currentItemUri);

                    final AlertDialog.Builder alertDialogBuilder =
                            new AlertDialog.Builder(this);

                    alertDialogBuilder.setTitle(
                            R.string.tituloLugarFondoPantalla);

                    final WallpaperConfirmListener confirmListener =
                            new WallpaperConfirmListener(this, target);

                    alertDialogBuilder.setItems(
                            R.array.lugaresConfigurarFondoPantalla,
                            confirmListener);

                    MediaUtils.showDialog(
                            this,
                            alertDialogBuilder.create());
                }
                else {
                    taskInicializar.execute(currentItemUri);
                }
            }
            else {
                MediaUtils.showToast(
                        this,
                        R.string.tipoElementoEditarErroneo);
            }

            return (true);
        }
        else if (id == R.id.accionCopiarElementoMultimedia) {

            // Copying needs both the item uri and its name from getItemPath. The name is null in
            // single-element mode, so copy does nothing there.
            final String currentPath =
                    this.getItemPath(this.currentPosition, true);

            if (currentItemUri != null && currentPath != null) {
                // All four callback methods are empty.
                final FileOperations.Callback fOperCallback =
                        new FileOperations.Callback() {

                            @Override
                            public void onCopiedOrMoved(final boolean success, final long paramDstDirId, final long paramDstAlbumSelectedId, final Uri paramSourceUri,
                                    final Uri paramDstUri) { }

                            @Override
                            public void onResult(final OperationResult result, final List<Uri> paramUriList) { }

                            @Override
                            public void onDeleted(final boolean ok, final long paramSourceDirId, final Uri paramUri) { }

                            @Override
                            public void onCreated(final boolean success, final long paramDirId, final Uri paramUri) { }
                        };

                // destinationCallback is cleared first, so no listener from an earlier request
                // remains when fileManager is null. The destination picker is then started with
                // request code 1423.
                this.destinationCallback = null;

                if (this.fileManager != null) {
                    this.destinationCallback =
                            new SafResultHandler(
                                    this,
                                    currentItemUri,
                                    currentPath,
                                    fOperCallback);

                    this.startActivityForResult(
                            new Intent(this, SeleccionarDestino.class),
                            1423);
                }
            }

            return (true);
        }
        else if (id == R.id.accionMoverElementoMultimedia) {

            // Same flow as copy, with the same request code 1423. Only the object in
            // destinationCallback differs: MoveDestinationListener instead of SafResultHandler.
            final String currentPath =
                    this.getItemPath(this.currentPosition, true);

            if (currentItemUri != null && currentPath != null) {
                final FileOperations.Callback fOperCallback =
                        new FileOperations.Callback() {

                            @Override
                            public void onCopiedOrMoved(final boolean success, final long paramDstDirId, final long paramDstAlbumSelectedId, final Uri paramSourceUri,
                                    final Uri paramDstUri) { }

                            @Override
                            public void onResult(final OperationResult result, final List<Uri> paramUriList) { }

                            @Override
                            public void onDeleted(final boolean ok, final long paramSourceDirId, final Uri paramUri) { }

                            @Override
                            public void onCreated(final boolean success, final long paramDirId, final Uri paramUri) { }
                        };

                this.destinationCallback = null;

                if (this.fileManager != null) {
                    this.destinationCallback =
                            new MoveDestinationListener(
                                    this,
                                    currentItemUri,
                                    currentPath,
                                    fOperCallback);

                    this.startActivityForResult(
                            new Intent(this, SeleccionarDestino.class),
                            1423);
                }
            }

            return (true);
        }
        else if (id == R.id.accionActivarFullScreen) {
            // Enters full screen; the exit icon that setFullScreen shows brings the normal layout
            // back.
            this.setFullScreen(true);
            return (true);
        }

        // Menu ids not handled here return false.
        return (false);
    }
}
