/*
 * Robolectric tests of copy, move and delete from an album's selection mode, driving the real
 * destination picker and the storage access flow over a temporary two-album tree. openCamera fills
 * the shared fields (the activity controller and its grid), while the PrimaryStorage tree grant
 * decides whether writes succeed. toViaje replays the device lifecycle around a result request: it
 * pauses and stops the album while the picker runs, then restarts it and delivers the picker's
 * result before resuming. The code under test therefore sees the same callback order as on a
 * phone.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import app.gallery.fragment.MediaGridFragment;
import app.storage.SafFileManager;
import stubs.robolectric.PrimaryStorage;

/** Copy to / move to an album through the destination picker, name conflicts, storage help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileOperationsTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    private PrimaryStorage storage;
    private ActivityController<AlbumActivity> album;
    private RecyclerView grid;

    @Before
    public void folder() throws Exception {
        File root = temporary.newFolder("storage");
        storage = Gallery.twoAlbums(root);
        // Static fields outlive a single test in the shared JVM, so each test starts from a fresh
        // instance.
        SafFileManager.instance = new SafFileManager(); // as in a new process
    }

    /** The Camera album opened behind the checks (grid newest first: b.png, v.mp4, a.jpg). */
    private void openCamera(boolean storageGranted) {
        // The album id is the hash of the lower-cased absolute folder path, widened to long.
        // Locale.ROOT keeps the lower-casing independent of the device language.
        long bucket = storage.file("DCIM/Camera").getAbsolutePath().toLowerCase(Locale.ROOT).hashCode();
        album = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("idAlbum", bucket));
        // isTaskRoot() then reports false, as when the album is opened from another screen.
        shadowOf(album.get()).setIsTaskRoot(false);
        album.setup();
        idle(600); // the file manager is set up 500 ms after the first screen
        grid = album.get().findViewById(R.id.galeriaMedia);
        assertTrue(Gallery.settle(() -> grid.getChildCount() == 3));
        if (storageGranted) { // granted earlier through the tree picker
            // Taking a persistable grant on the tree uri lets writes succeed without the tips;
            // openCamera(false) leaves it out to force that flow.
            album.get().getContentResolver().takePersistableUriPermission(storage.treeUri(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void action(int id) {
        MediaGridFragment fragment = (MediaGridFragment) album.get().getSupportFragmentManager().findFragmentById(R.id.fragmentoGaleria);
        // actionMode exists only once an item is selected, so every test touches a grid cell
        // before calling this.
        fragment.actionMode.getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Copy to / Move to, the user tapping the album Viaje in the picker; meanwhile the album screen
     * is stopped and then restarted with the result, as on a device.
     */
    private void toViaje(int actionId) {
        action(actionId);
        ShadowActivity.IntentForResult started = shadowOf(album.get()).getNextStartedActivityForResult();
        album.pause().stop();
        // Robolectric only recorded the picker's intent, so the test builds the picker from it to
        // drive it for real.
        SeleccionarDestino picker = Gallery.behindChecks(SeleccionarDestino.class, started.intent);
        RecyclerView albums = picker.findViewById(R.id.galeriaAlbumes);
        assertTrue(Gallery.settle(() -> albums.getChildCount() == 2));
        assertEquals("Viaje", ((TextView) albums.getChildAt(0).findViewById(R.id.tituloAlbumGaleria)).getText().toString());
        Gallery.touch(albums, albums.getChildAt(0), false);
        assertTrue(picker.isFinishing());
        album.restart();
        // The result is delivered after restart and before resume, the order in which the platform
        // calls onActivityResult.
        shadowOf(album.get()).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        album.resume();
        // Runs the tasks already posted to the main looper without advancing the clock.
        idle(0);
    }

    private static boolean toast(String text) {
        // Polls, because the toast appears only after the background work posts back.
        return Gallery.settle(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog shownDialog() {
        // The latest dialog has to be a showing AlertDialog, so a dismissed earlier one or a
        // progress dialog does not count.
        assertTrue(Gallery.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Running the looper lets the click's handling, and any dialog it opens, take effect
        // before the next assertion.
        idle(0);
    }

    private byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(storage.file(path).toPath());
    }

    @Test
    public void copyToAnAlbumCopiesTheSelectedFilesIntoItsFolder() throws Exception {
        openCamera(true);
        // In the newest-first grid, children 0 and 2 are b.png and a.jpg, and the video at 1 stays
        // unselected.
        Gallery.touch(grid, grid.getChildAt(0), false);
        Gallery.touch(grid, grid.getChildAt(2), false);
        toViaje(R.id.accionCopiarElementosMultimedia);
        assertTrue(toast("Elementos copiados"));
        assertArrayEquals(bytes("DCIM/Camera/a.jpg"), bytes("Pictures/Viaje/a.jpg"));
        assertArrayEquals(bytes("DCIM/Camera/b.png"), bytes("Pictures/Viaje/b.png"));
        // Camera still holds its three files, which proves that copying leaves the sources in
        // place.
        assertEquals(3, storage.file("DCIM/Camera").list().length);
        // The progress dialog shown during the copy must be closed once the copy ends; get()
        // throws if none was ever shown.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertFalse(progress.isShowing());
    }

    @Test
    public void moveToAnAlbumMovesTheFileIntoItsFolder() throws Exception {
        openCamera(true);
        // The bytes are read first because the move removes the source.
        byte[] original = bytes("DCIM/Camera/a.jpg");
        Gallery.touch(grid, grid.getChildAt(2), false);
        toViaje(R.id.accionMoverElementosMultimedia);
        assertTrue(toast("Elementos movidos"));
        assertArrayEquals(original, bytes("Pictures/Viaje/a.jpg"));
        assertFalse(storage.file("DCIM/Camera/a.jpg").exists());
    }

    @Test
    public void aNameConflictOffersOverwriteModeAndTheNextAttemptReplacesTheFile() throws Exception {
        Gallery.image(storage.folder, "Pictures/Viaje/a.jpg", 4, 4, 1_500_000_000L);
        // The older file's bytes are kept to prove that the first attempt leaves it untouched.
        byte[] older = bytes("Pictures/Viaje/a.jpg");
        openCamera(true);
        Gallery.touch(grid, grid.getChildAt(2), false);
        toViaje(R.id.accionCopiarElementosMultimedia);
        AlertDialog ask = shownDialog();
        assertEquals("Ya existe un elemento con el mismo nombre en el destino. Puedes repetir la operación sobrescribiéndolo.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertArrayEquals(older, bytes("Pictures/Viaje/a.jpg"));
        // Accepting only turns overwrite mode on and copies nothing, so the selection and the copy
        // are repeated.
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Modo sobrescribir activado", ShadowToast.getTextOfLatestToast());

        Gallery.touch(grid, grid.getChildAt(2), false);
        toViaje(R.id.accionCopiarElementosMultimedia);
        assertTrue(toast("Elementos copiados"));
        assertArrayEquals(bytes("DCIM/Camera/a.jpg"), bytes("Pictures/Viaje/a.jpg"));
    }

    @Test
    public void refusedStorageShowsThreeTipsWhoseOpenGrantsTheRootThenTheSameOperationSucceeds() {
        // Without the tree grant the delete is refused, which starts the three tips.
        openCamera(false);
        Gallery.touch(grid, grid.getChildAt(0), false);
        action(R.id.accionBorrar);
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        String[] tips = {"Para escribir en esta memoria, la aplicación necesita tu permiso.",
                "En la pantalla siguiente, elige la raíz de la memoria (tarjeta SD o USB).",
                "Después, pulsa el botón para permitir el acceso."};
        for (int i = 0; i < tips.length; i++) {
            AlertDialog tip = shownDialog();
            assertEquals(tips[i], ((TextView) tip.findViewById(R.id.textoTip)).getText().toString());
            // Only the last tip's button reads Abrir; that is the one that launches the tree
            // picker.
            assertEquals(i < 2 ? "Siguiente" : "Abrir", tip.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            press(tip, AlertDialog.BUTTON_POSITIVE);
            assertFalse(tip.isShowing());
        }
        // The refused delete left b.png in place.
        assertTrue(storage.file("DCIM/Camera/b.png").exists());
        album.pause().stop();
        // The picker is answered while the album is restarted but not yet resumed, as when the
        // system picker closes.
        album.restart();
        assertTrue(storage.answerTreePicker(album.get()));
        album.resume();
        idle(0);
        // After the grant the app asks for a repeat instead of retrying the operation by itself.
        assertEquals("Acceso concedido. Repite la operación.", ShadowToast.getTextOfLatestToast());

        // The same selection and delete now succeed and remove b.png.
        Gallery.touch(grid, grid.getChildAt(0), false);
        action(R.id.accionBorrar);
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(toast("Elementos borrados"));
        assertFalse(storage.file("DCIM/Camera/b.png").exists());
    }
}
