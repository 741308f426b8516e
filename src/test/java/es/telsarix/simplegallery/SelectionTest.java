/*
 * Tests selection, deletion and sharing in an album's grid over the two-album storage. Each test
 * opens an AlbumActivity by its bucket id, behind the start checks. It waits for the delayed
 * file-manager setup and for the grid to fill, then grants the storage tree. Taps on grid children
 * select items, and the grid fragment's action mode shows the count and runs the delete and share
 * actions. Deletion is confirmed through the dialog, and the tests then check the files, the
 * MediaStore rows, the toast and the grid's reload.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import app.gallery.fragment.MediaGridFragment;
import app.storage.SafFileManager;
import stubs.robolectric.PrimaryStorage;

/** Selection in an album's grid, delete and share from its action mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    private PrimaryStorage storage;
    private ActivityController<AlbumActivity> album;

    @Before
    public void folder() throws Exception {
        File root = temporary.newFolder("storage");
        storage = Gallery.twoAlbums(root);
        SafFileManager.instance = new SafFileManager(); // as in a new process
    }

    /** The album of a folder opened behind the checks, its grid loaded (newest first). */
    private RecyclerView open(String folder, int items) {
        // The bucket id is the lowercased folder path's String hashCode widened to long, so a
        // negative hash stays negative.
        long bucket = storage.file(folder).getAbsolutePath().toLowerCase(Locale.ROOT).hashCode();
        album = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("idAlbum", bucket));
        shadowOf(album.get()).setIsTaskRoot(false);
        album.setup();
        idle(600); // the file manager is set up 500 ms after the first screen
        RecyclerView grid = album.get().findViewById(R.id.galeriaMedia);
        // Children follow Camera's newest-first order b.png, v.mp4, a.jpg.
        assertTrue(Gallery.settle(() -> grid.getChildCount() == items));
        // The user granted the whole storage earlier through the tree picker.
        album.get().getContentResolver().takePersistableUriPermission(storage.treeUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return grid;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MediaGridFragment fragment() {
        return (MediaGridFragment) album.get().getSupportFragmentManager().findFragmentById(R.id.fragmentoGaleria);
    }

    private void deleteConfirmed() {
        fragment().actionMode.getMenu().performIdentifierAction(R.id.accionBorrar, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Esta acción no se puede deshacer.",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs the posted work without advancing the clock.
        idle(0);
    }

    private Uri mediaUri(String name) {
        try (Cursor c = album.get().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{"_id"}, "_display_name=?", new String[]{name}, null)) {
            // Returns null when no row has the name, so tests can assert that an item is gone.
            return c.moveToFirst() ? ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), c.getLong(0)) : null;
        }
    }

    @Test
    public void tapsToggleItemsAndTheCountUntilTheLastDeselectionEndsTheMode() {
        RecyclerView grid = open("DCIM/Camera", 3);
        Gallery.touch(grid, grid.getChildAt(0), false);
        // The title reads selected count over the album's total.
        assertEquals("1 / 3", fragment().actionMode.getTitle());
        Gallery.touch(grid, grid.getChildAt(2), false);
        assertEquals("2 / 3", fragment().actionMode.getTitle());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.cubiertaElementoSeleccionado).getVisibility());
        Gallery.touch(grid, grid.getChildAt(0), false);
        assertEquals("1 / 3", fragment().actionMode.getTitle());
        // Deselecting hides the selection overlay of that child again.
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.cubiertaElementoSeleccionado).getVisibility());
        Gallery.touch(grid, grid.getChildAt(2), false);
        // Deselecting the last item ends the action mode and clears the field.
        assertNull(fragment().actionMode);
        Gallery.touch(grid, grid.getChildAt(1), false); // a new selection starts afresh
        assertEquals("1 / 3", fragment().actionMode.getTitle());
    }

    @Test
    public void deleteConfirmedRemovesTheFilesWithProgressAndToastAndTheGridReloads() {
        RecyclerView grid = open("DCIM/Camera", 3);
        Gallery.touch(grid, grid.getChildAt(0), false); // b.png
        Gallery.touch(grid, grid.getChildAt(2), false); // a.jpg
        deleteConfirmed();
        // Deletion ends in background work, so its toast is awaited.
        assertTrue(Gallery.settle(() -> "Elementos borrados".equals(ShadowToast.getTextOfLatestToast())));
        // Both files are gone from disk, and their MediaStore rows are gone as well.
        assertArrayEquals(new String[]{"v.mp4"}, storage.file("DCIM/Camera").list());
        assertNull(mediaUri("a.jpg"));
        assertNull(mediaUri("b.png"));
        assertTrue(Gallery.settle(() -> grid.getChildCount() == 1));
        // The progress dialog was shown and has been closed by the end.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertFalse(progress.isShowing());
    }

    @Test
    public void deletingAnAlbumsLastItemClosesItsScreen() {
        RecyclerView grid = open("Pictures/Viaje", 1);
        Gallery.touch(grid, grid.getChildAt(0), false);
        deleteConfirmed();
        assertTrue(Gallery.settle(() -> {
            // Each round moves the clock 100 ms, so the 300 ms check fires by the third round.
            idle(100); // the emptiness check runs 300 ms after the reload
            return album.get().isFinishing();
        }));
        assertFalse(storage.file("Pictures/Viaje/c.jpg").exists());
    }

    @Test
    public void shareOffersAChooserWithTheSelectedItemsInSelectionOrder() throws Exception {
        RecyclerView grid = open("DCIM/Camera", 3);
        ComponentName receiver = new ComponentName("com.example.share", "com.example.share.Receive");
        // A SEND_MULTIPLE receiver that accepts any type is registered so the package manager has
        // a target for the send.
        shadowOf(album.get().getPackageManager()).addActivityIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(album.get().getPackageManager()).addIntentFilterForActivity(receiver, filter);
        // a.jpg is tapped before b.png, the reverse of the grid order.
        Gallery.touch(grid, grid.getChildAt(2), false);
        Gallery.touch(grid, grid.getChildAt(0), false);
        fragment().actionMode.getMenu().performIdentifierAction(R.id.accionCompartir, 0);
        Intent chooser = shadowOf(album.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The streams follow the tap order, a.jpg then b.png, not the grid order.
        assertEquals(Arrays.asList(mediaUri("a.jpg"), mediaUri("b.png")),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
    }
}
