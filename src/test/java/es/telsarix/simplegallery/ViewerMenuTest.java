/*
 * Tests the viewer's options menu under Robolectric, over a temporary folder installed as primary
 * storage: delete, share, properties, copy, move and wallpaper. Each test reaches the viewer the
 * way a user would, through the album list, the Camera album grid and a long press. It then fires
 * a menu item through menu(), answers the dialog, picker or chooser that item opens, and checks
 * the files on disk, the media store rows, the toasts and the pager. Grid positions depend on the
 * timestamps set in folder(). Tests that write files call grantStorage() before the first menu
 * tap.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import app.storage.SafFileManager;
import stubs.robolectric.PrimaryStorage;

/** The viewer's menu on a long-pressed item of the album grid (and on an item opened alone). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerMenuTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so no file written by
     * one test reaches another.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    /**
     * Set in folder(). Its folder and treeUri() are used to add files after setup and to build
     * document uris inside the tree that grantStorage() picks.
     */
    private PrimaryStorage storage;
    /**
     * The DCIM/Camera folder under the storage root; the tests check files here by name after a
     * delete, copy or move.
     */
    private File camera;

    /** Camera grid, newest first: b.png, v.mp4, foto.jpg (1500 bytes); Viaje (newest album): c.jpg. */
    @Before
    public void folder() throws Exception {
        File root = temporary.newFolder("storage");
        // Padded to 1500 bytes so the properties dialog can be expected to show "1.50 KB". Its
        // time is the oldest in Camera, so it comes last in the grid: position 2.
        pad(Gallery.image(root, "DCIM/Camera/foto.jpg", 40, 30, 1_600_000_000L), 1500);
        Gallery.video(root, "DCIM/Camera/v.mp4", 1_600_000_050L);
        // The newest Camera file, so position 0 of the grid. With v.mp4 at +50 seconds, the order
        // is b.png, v.mp4, foto.jpg.
        Gallery.image(root, "DCIM/Camera/b.png", 20, 10, 1_600_000_100L);
        // This timestamp is later than all of Camera's, which puts Viaje in album row 0 and Camera
        // in row 1. Both viewer() and pickAlbum() rely on that order.
        Gallery.image(root, "Pictures/Viaje/c.jpg", 8, 6, 1_700_000_000L);
        camera = new File(root, "DCIM/Camera");
        storage = PrimaryStorage.install(root);
        Gallery.grantStoragePermissions();
    }

    /** Pads a file with zero bytes (after a JPEG's end marker they are ignored) to the given length. */
    static File pad(File file, int length) throws IOException {
        // Appending changes the modification time. The value is saved here and restored after the
        // write, so the grid order and the date in the properties dialog still use the timestamp
        // given to Gallery.image.
        long modified = file.lastModified();
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            // Appends (length minus the current size) zeros. If the file is already longer than
            // length, the array size is negative and NegativeArraySizeException is thrown.
            out.write(new byte[length - (int) file.length()]);
        }
        file.setLastModified(modified);
        return file;
    }

    /** The album list, a tap on the Camera album (second row), a long press on a grid item: the viewer. */
    static VisualizadorMultimedia viewer(int position, int items) {
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent());
        RecyclerView albums = main.findViewById(R.id.galeriaAlbumes);
        // Two album rows: Viaje and Camera.
        assertTrue(Gallery.settle(() -> albums.getChildCount() == 2));
        // false is a tap and true a long press, as the helper's comment describes.
        Gallery.touch(albums, albums.getChildAt(1), false);
        // The intent the album list started, taken from the application's queue. Each call
        // consumes one started intent.
        AlbumActivity album = Gallery.behindChecks(AlbumActivity.class, nextStarted());
        RecyclerView grid = album.findViewById(R.id.galeriaMedia);
        assertTrue(Gallery.settle(() -> grid.getChildCount() == items));
        Gallery.touch(grid, grid.getChildAt(position), true);
        VisualizadorMultimedia viewer = Gallery.behindChecks(VisualizadorMultimedia.class, nextStarted());
        // Waits until the pager holds every grid item, so pager positions match the grid positions
        // the tests pass.
        assertTrue(Gallery.settle(() -> viewer.adapter != null && viewer.adapter.getItemCount() == items));
        return viewer;
    }

    /** The viewer as another app opens one uri with VIEW. */
    static VisualizadorMultimedia single(Uri uri) {
        // The type is always image/jpeg, whatever the uri names.
        return Gallery.behindChecks(VisualizadorMultimedia.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg"));
    }

    static Intent nextStarted() {
        // Pops the oldest activity start still queued on the application; gives null when none is
        // left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the item of the options menu as the activity builds it. */
    static void menu(Activity activity, int id) {
        // The PopupMenu only supplies an empty Menu. onCreateOptionsMenu fills it, so the item
        // found is the one the activity itself would show. The assert checks that the activity
        // handled the item. The menu is rebuilt on every call, so the page current at tap time is
        // the one acted on.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(id)));
    }

    static AlertDialog dialog() {
        // The most recent dialog shown. A dialog that is not an androidx AlertDialog fails here
        // with ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        // Drains the main looper, so work the button handler posts has run before the next
        // assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Storage write access as the storage tips lead to it: the document tree picker, the whole storage picked. */
    static void grantStorage(PrimaryStorage storage, FragmentActivity activity) {
        SafFileManager.openDocumentTree(activity);
        // SafFileManager starts the tree picker, and the storage answers it with the whole
        // storage. The assert fails if there was no picker to answer.
        assertTrue(storage.answerTreePicker(activity));
    }

    static boolean inMediaStore(File file) {
        // Matches the row by absolute path and skips rows still pending. The result is true only
        // for exactly one row, so a duplicate row also gives false.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, "_data=? AND is_pending=0", new String[] {file.getAbsolutePath()}, null)) {
            return c.getCount() == 1;
        }
    }

    @Test
    public void deleteAsksThenRemovesTheItemAndThePagerMovesOn() throws Exception {
        // Position 0 is b.png.
        VisualizadorMultimedia viewer = viewer(0, 3);
        grantStorage(storage, viewer);
        menu(viewer, R.id.accionBorrar);
        // Cancel first: the file must survive it, which is checked right after the dialog is
        // opened a second time.
        click(DialogInterface.BUTTON_NEGATIVE);
        menu(viewer, R.id.accionBorrar);
        assertTrue(new File(camera, "b.png").exists());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(camera, "b.png").exists());
        assertFalse(inMediaStore(new File(camera, "b.png")));
        assertEquals("Elemento borrado", ShadowToast.getTextOfLatestToast());
        // Once b.png is gone, v.mp4 slides into the current position. The title is the name
        // without its extension. The viewer stays open because items remain.
        assertTrue(Gallery.settle(() -> viewer.adapter.getItemCount() == 2 && "v".contentEquals(viewer.getTitle())));
        assertFalse(viewer.isFinishing());

        // An image of a folder the MediaStore skips, opened alone from a file manager: deleted, the viewer closes.
        File hidden = Gallery.image(storage.folder, "Notas/n.jpg", 8, 6, 1_600_000_000L);
        new File(hidden.getParentFile(), ".nomedia").createNewFile();
        // A tree document uri for a file that sits inside the whole-storage tree granted above, so
        // deletion goes through the document tree rather than the media store.
        VisualizadorMultimedia alone = single(DocumentsContract.buildDocumentUriUsingTree(storage.treeUri(), "primary:Notas/n.jpg"));
        assertEquals(VisualizadorMultimedia.ViewerMode.EX_ELEMENTO_UNICO, alone.mode);
        menu(alone, R.id.accionBorrar);
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(hidden.exists());
        assertTrue(alone.isFinishing());
    }

    @Test
    public void shareOffersTheItemWithItsImageOrVideoType() throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/*");
        send.addDataType("video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
        // Starts on v.mp4 (position 1). The loop shares it first, then moves the pager to position
        // 0 and shares b.png.
        VisualizadorMultimedia viewer = viewer(1, 3);
        // Pairs of expected display name and share type, read as expected[i] and expected[i + 1]
        // for i = 0 and 2. The type is a wildcard per kind, not the file's exact type.
        String[] expected = {"v.mp4", "video/*", "b.png", "image/*"};
        for (int i = 0; i < 4; i += 2) {
            menu(viewer, R.id.accionCompartir);
            Intent chooser = shadowOf(viewer).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(expected[i + 1], share.getType());
            Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            // Resolves the shared stream uri through the content resolver and compares its display
            // name with the file name.
            try (Cursor c = viewer.getContentResolver().query(stream, new String[] {"_display_name"}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(expected[i], c.getString(0));
            }
            viewer.pager.setCurrentItem(0, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void propertiesShowTheItemsDataAndOutsideACollectionAnError() throws Exception {
        // Position 2 is foto.jpg: 40 x 30, padded to 1500 bytes, timestamp 1_600_000_000.
        VisualizadorMultimedia viewer = viewer(2, 3);
        menu(viewer, R.id.accionMostrarPropiedades);
        String text = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // Formatted here with the same pattern and the configuration's locale as the expected
        // text, from the file's timestamp in milliseconds. The check therefore follows whatever
        // locale and time zone the test runs in.
        String date = new java.text.SimpleDateFormat("EEE, dd MMMM yyyy HH:mm:ss", viewer.getResources().getConfiguration().locale)
                .format(new java.util.Date(1_600_000_000_000L));
        // "foto\n" checks that the name, without its extension, ends a line of its own.
        for (String part : new String[] {"foto\n", "1.50 KB", "40 x 30", "DCIM/Camera/", date}) {
            assertTrue(part + " in " + text, text.contains(part));
        }
        // A plain file uri, outside any collection: the properties cannot be read, and a toast
        // replaces the dialog.
        VisualizadorMultimedia alone = single(Uri.fromFile(new File(camera, "foto.jpg")));
        menu(alone, R.id.accionMostrarPropiedades);
        assertEquals("No se pudieron obtener las propiedades", ShadowToast.getTextOfLatestToast());
    }

    /** The picker the viewer started, a tap on the album row: its answer handed back to the viewer. */
    private void pickAlbum(Activity viewer, int row) {
        // Consumes the viewer's pending start-for-result, which must be the destination picker.
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(SeleccionarDestino.class.getName(), started.intent.getComponent().getClassName());
        SeleccionarDestino picker = Gallery.behindChecks(SeleccionarDestino.class, started.intent);
        RecyclerView albums = picker.findViewById(R.id.galeriaAlbumes);
        assertTrue(Gallery.settle(() -> albums.getChildCount() == 2));
        Gallery.touch(albums, albums.getChildAt(row), false);
        // Hands the picker's result code and intent back to the viewer, as the platform would when
        // the picker finishes.
        shadowOf(viewer).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void copyAndMoveToAnAlbumAndANameConflictOffersOverwrite() throws Exception {
        File viaje = new File(storage.folder, "Pictures/Viaje");
        // Viaje already holds a different b.png (4 x 4, not 20 x 10), so copying Camera's b.png
        // there clashes by name.
        Gallery.image(storage.folder, "Pictures/Viaje/b.png", 4, 4, 1_600_000_000L);
        // Camera's b.png bytes, kept to tell the two versions apart later.
        byte[] b = Files.readAllBytes(new File(camera, "b.png").toPath());
        // Starts on foto.jpg (position 2). Row 0 of the picker is Viaje.
        VisualizadorMultimedia viewer = viewer(2, 3);
        grantStorage(storage, viewer);
        menu(viewer, R.id.accionCopiarElementoMultimedia);
        pickAlbum(viewer, 0);
        assertArrayEquals(Files.readAllBytes(new File(camera, "foto.jpg").toPath()),
                Files.readAllBytes(new File(viaje, "foto.jpg").toPath()));
        assertTrue(inMediaStore(new File(viaje, "foto.jpg")));
        assertEquals("Elemento copiado", ShadowToast.getTextOfLatestToast());

        // b.png already stands in Viaje: the overwrite dialog; Overwrite and a second try replace it.
        viewer.pager.setCurrentItem(0, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        menu(viewer, R.id.accionCopiarElementoMultimedia);
        pickAlbum(viewer, 0);
        // The clash shows the overwrite dialog before anything is written, so Viaje's b.png is
        // still the old one at this point.
        assertFalse(java.util.Arrays.equals(b, Files.readAllBytes(new File(viaje, "b.png").toPath())));
        click(DialogInterface.BUTTON_POSITIVE);
        menu(viewer, R.id.accionCopiarElementoMultimedia);
        pickAlbum(viewer, 0);
        assertArrayEquals(b, Files.readAllBytes(new File(viaje, "b.png").toPath()));

        // Position 1 is v.mp4. Moving it removes it from Camera, so the pager drops to 2 items.
        viewer.pager.setCurrentItem(1, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        menu(viewer, R.id.accionMoverElementoMultimedia);
        pickAlbum(viewer, 0);
        assertTrue(new File(viaje, "v.mp4").exists());
        assertFalse(new File(camera, "v.mp4").exists());
        assertTrue(inMediaStore(new File(viaje, "v.mp4")));
        assertTrue(Gallery.settle(() -> viewer.adapter.getItemCount() == 2));
    }

    @Test
    public void wallpaperIsSetScaledOnTheChosenScreenAndVideosAreRefused() throws Exception {
        // The newest file, so it becomes position 0, and the grid now has 4 items: grande.jpg,
        // b.png, v.mp4, foto.jpg.
        Gallery.image(storage.folder, "DCIM/Camera/grande.jpg", 1400, 2000, 1_600_000_200L);
        VisualizadorMultimedia viewer = viewer(0, 4);
        WallpaperManager wallpapers = WallpaperManager.getInstance(viewer);
        Bitmap home = null;
        // The dialog's rows are used in order: home, lock, both.
        for (int target = 0; target < 3; target++) { // home, lock, both
            menu(viewer, R.id.accionEstablecerFondoPantalla);
            assertEquals(3, dialog().getListView().getCount());
            // Cleared so the wait below only succeeds on the toast from this round.
            ShadowToast.reset();
            shadowOf(dialog().getListView()).performItemClick(target);
            assertTrue(Gallery.settle(() -> "Fondo de pantalla establecido".equals(ShadowToast.getTextOfLatestToast())));
            Bitmap system = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM);
            Bitmap lock = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK);
            if (target == 0) {
                home = system;
                assertEquals(null, lock);
                // Halved while both sides stay at least the 320 x 470 screen: a quarter of 1400 x 2000.
                assertEquals(350, home.getWidth());
                assertEquals(500, home.getHeight());
            } else {
                // Lock only: the home bitmap is left as it was. Both: one new bitmap is set for
                // home and lock alike, which is not the first home bitmap.
                assertTrue(lock != null && (target == 1 ? system == home : system == lock && system != home));
            }
        }

        // Position 2 is now v.mp4.
        viewer.pager.setCurrentItem(2, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Cleared so that the final check sees only dialogs opened by the two refused actions.
        ShadowDialog.reset();
        for (int action : new int[] {R.id.accionEstablecerFondoPantalla, R.id.accionEditarImagen}) {
            ShadowToast.reset();
            menu(viewer, action);
            assertEquals("Solo se pueden usar imágenes", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(null, ShadowDialog.getLatestDialog());
        // No activity start is queued, so the edit action started no editor for the video.
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
    }
}
