/*
 * Tests how the destination picker's system-picker button grants access to a storage tree and how
 * the saved storage roots change. Before each test, a temporary folder with two images and an
 * empty Backup folder is installed as the device storage, and the SafFileManager singleton is
 * replaced. pickTree opens SeleccionarDestino, taps the button and answers the tree picker.
 * roots() lists the singleton's roots in their saved form, and store() writes a set of them to the
 * preferences that the configuration loads from. The cases cover a copy into a picked tree, a tree
 * inside or around a root, siblings that share a name prefix, and how priorities are normalised.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import app.gallery.fragment.MediaGridFragment;
import app.storage.SafFileManager;
import app.storage.saf.PreferenceStore;
import app.storage2.StorageRoot;
import es.telsarix.gestionficheros.modelo.AlmacenConfiguracionMemoriasExternasSAF;
import stubs.robolectric.PrimaryStorage;

/** The destination picker's system-picker button and the storage roots it keeps, with their priorities. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageRootsTest {
    /**
     * JUnit creates and removes this folder around each test, so each test works on its own
     * storage.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    /**
     * Set in folder(); it maps relative paths to files and tree URIs and answers the tree picker.
     */
    private PrimaryStorage storage;

    @Before
    public void folder() throws Exception {
        File root = temporary.newFolder("storage");
        Gallery.image(root, "DCIM/Camera/a.jpg", 40, 30, 1_600_000_000L);
        Gallery.image(root, "Pictures/Viaje/c.jpg", 8, 6, 1_700_000_000L);
        new File(root, "Backup").mkdir();
        storage = PrimaryStorage.install(root);
        Gallery.grantStoragePermissions();
        SafFileManager.instance = new SafFileManager(); // as in a new process
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward, so posts delayed by up to that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Roots as the app saves them, "priority;;tree uri", in list order. */
    private static List<String> roots(List<StorageRoot> memories) {
        // Uses the same format as the preference strings, so a result compares directly with what
        // store() writes.
        return memories.stream().map(r -> r.index + ";;" + r.uri).collect(Collectors.toList());
    }

    private static List<String> roots() {
        return roots(SafFileManager.instance.storage.config.memories);
    }

    private static void store(String... roots) {
        // commit() writes at once, so the next configuration load sees the set. A set has no
        // order, so the list order that roots() reports comes from loading.
        RuntimeEnvironment.getApplication().getSharedPreferences("ficheroPrefsConfiguracionesMemoriasExternas", Context.MODE_PRIVATE)
                .edit().putStringSet("clavePrefsConfiguracionesMemoriasExternas", new HashSet<>(Arrays.asList(roots))).commit();
    }

    /** A destination picker whose system-picker button the user taps, picking the folder at path. */
    private SeleccionarDestino pickTree(Intent intent, String path) {
        SeleccionarDestino picker = Gallery.behindChecks(SeleccionarDestino.class, intent);
        idle(600); // the file manager is set up 500 ms after the first screen
        picker.findViewById(R.id.abrirSystemPicker).performClick();
        // The test fails unless the picker request could be answered with that folder's tree.
        assertTrue(storage.answerTreePicker(picker, path));
        assertTrue(picker.isFinishing());
        // The picker returns the picked tree's URI as its result data.
        assertEquals(storage.treeUri(path), shadowOf(picker).getResultIntent().getData());
        return picker;
    }

    @Test
    public void thePickedTreeIsTheDestinationAndARootSavedOnDestroyAndReadBackOnTheNextStart() throws Exception {
        // The album id is the hashCode of the folder's lower-cased absolute path, widened to the
        // long the extra holds.
        long bucket = storage.file("DCIM/Camera").getAbsolutePath().toLowerCase(Locale.ROOT).hashCode();
        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("idAlbum", bucket));
        // Not task root, so the album screen is built instead of the start checks.
        shadowOf(album.get()).setIsTaskRoot(false);
        album.setup();
        idle(600);
        RecyclerView grid = album.get().findViewById(R.id.galeriaMedia);
        // Waits for the grid to load; the camera folder holds only a.jpg, so it has one cell.
        assertTrue(Gallery.settle(() -> grid.getChildCount() == 1));
        Gallery.touch(grid, grid.getChildAt(0), false);
        ((MediaGridFragment) album.get().getSupportFragmentManager().findFragmentById(R.id.fragmentoGaleria))
                .actionMode.getMenu().performIdentifierAction(R.id.accionCopiarElementosMultimedia, 0);
        ShadowActivity.IntentForResult started = shadowOf(album.get()).getNextStartedActivityForResult();
        // Paused and stopped as it would be while under the picker, so the result arrives between
        // restart and resume.
        album.pause().stop();
        SeleccionarDestino picker = pickTree(started.intent, "Backup");
        // Picking a new root only grants access, and the toast asks the user to repeat the
        // operation.
        assertEquals("Acceso concedido. Repite la operación.", ShadowToast.getTextOfLatestToast());
        album.restart();
        shadowOf(album.get()).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        album.resume();
        assertTrue(Gallery.settle(() -> "Elementos copiados".equals(ShadowToast.getTextOfLatestToast())));
        // The file must be copied byte for byte into the picked tree.
        assertArrayEquals(Files.readAllBytes(storage.file("DCIM/Camera/a.jpg").toPath()),
                Files.readAllBytes(storage.file("Backup/a.jpg").toPath()));
        // Picked with priority 0 and used once by the copy, the only root now holds 1.
        List<String> used = Arrays.asList("1;;" + storage.treeUri("Backup")); // the use raised its priority
        assertEquals(used, roots());

        album.pause().stop().destroy();
        // A new singleton reads the roots back from preferences as a restart would; the same list
        // shows they were saved when the album screen was destroyed.
        SafFileManager.instance = new SafFileManager();
        Gallery.behindChecks(MainActivity.class, new Intent());
        idle(600);
        assertEquals(used, roots());
    }

    @Test
    public void aTreeInsideARootIsDiscardedAndOneEnclosingARootTakesItsPlace() {
        // The stored priorities 5 and 2 load as 3 and 0, each lowered by the lowest.
        store("5;;" + storage.treeUri("DCIM"), "2;;" + storage.treeUri("Pictures/Viaje"));
        // DCIM/Camera lies inside the DCIM root, so it is discarded, the toast says no access was
        // set up, and the list is unchanged.
        pickTree(new Intent(), "DCIM/Camera");
        assertEquals("No se configuró el acceso a la memoria", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("3;;" + storage.treeUri("DCIM"), "0;;" + storage.treeUri("Pictures/Viaje")), roots());
        // Pictures encloses the Pictures/Viaje root, so it takes that root's place in the list,
        // keeping priority 0.
        pickTree(new Intent(), "Pictures");
        assertEquals("Acceso concedido. Repite la operación.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("3;;" + storage.treeUri("DCIM"), "0;;" + storage.treeUri("Pictures")), roots());
    }

    @Test
    public void aSiblingWhoseNameStartsWithARootsNameIsANewRoot() {
        // Folders whose names start with an existing root's name but that are not inside that
        // root.
        new File(storage.folder, "DCIM2").mkdir();
        new File(storage.folder, "Pictures/Via").mkdir();
        store("5;;" + storage.treeUri("DCIM"), "2;;" + storage.treeUri("Pictures/Viaje"));
        // DCIM2 is not under DCIM even though its path string starts with DCIM, so it becomes a
        // new root.
        pickTree(new Intent(), "DCIM2");
        assertEquals("Acceso concedido. Repite la operación.", ShadowToast.getTextOfLatestToast());
        pickTree(new Intent(), "Pictures/Via");
        // New roots join at the end with priority 0, after the normalised stored ones.
        assertEquals(Arrays.asList("3;;" + storage.treeUri("DCIM"), "0;;" + storage.treeUri("Pictures/Viaje"),
                "0;;" + storage.treeUri("DCIM2"), "0;;" + storage.treeUri("Pictures/Via")), roots());
    }

    @Test
    public void storedPrioritiesAreNormalisedOnLoadAndAUsedRootGainsUpTo999() {
        MainActivity owner = Gallery.behindChecks(MainActivity.class, new Intent());
        String[][] cases = {
                {"25;;b", "999;;a", "10;;c"}, {"100;;a", "3;;b", "1;;c"}, // scaled by the lowest positive
                {"0;;c", "999;;a"}, {"1;;a", "0;;c"},                     // 999 alone drops to 1
                {"7;;a", "3;;c", "5;;b"}, {"4;;a", "2;;b", "0;;c"}};      // lowered by the lowest
        // cases holds pairs: a stored set, then the list expected after loading, highest priority
        // first. For example, 25, 999 and 10 divided by the lowest positive value, 10, give 2.5,
        // 99.9 and 1, which load as 3, 100 and 1.
        for (int i = 0; i < cases.length; i += 2) {
            store(cases[i]);
            // A fresh configuration is built each round, so every case loads from the set just
            // stored.
            assertEquals(Arrays.asList(cases[i + 1]), roots(new AlmacenConfiguracionMemoriasExternasSAF(owner, owner, new PreferenceStore()).memories));
        }
        store("999;;" + storage.treeUri("Backup"));
        AlmacenConfiguracionMemoriasExternasSAF config = new AlmacenConfiguracionMemoriasExternasSAF(owner, owner, new PreferenceStore());
        // Backup is found through the stored tree, and after this use the root's priority is 999.
        assertEquals("Backup", config.findDocumentFile(owner, null, "Backup", true).getName());
        assertEquals(999, config.memories.get(0).index);
        // A path under no saved root throws SecurityException.
        assertThrows(SecurityException.class, () -> config.findDocumentFile(owner, null, "Nada/x.jpg", true));
    }
}
