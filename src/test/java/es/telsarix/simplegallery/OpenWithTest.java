/*
 * Drives the viewer and the main and album screens through the intents other apps send, over the
 * two-album storage built fresh for each test. Items are located through MediaStore queries by
 * display name. Foreign files come from the app's own FileProvider. Some tests first grant the
 * whole storage through the tree picker. Each viewer is started behind the start checks, and
 * view() waits until it has either shown content or finished. The picking tests also carry the
 * album screen's result back into the main screen by hand.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import app.gallery.fragment.VideoViewerFragment;
import app.gallery.ui.fragment.ImageViewerFragment;
import stubs.robolectric.PrimaryStorage;

/** The viewer and the album list opened by other apps (VIEW, SEND list, REVIEW, GET_CONTENT, PICK). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenWithTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    private PrimaryStorage storage;

    @Before
    public void folder() throws Exception {
        File root = temporary.newFolder("storage");
        storage = Gallery.twoAlbums(root);
    }

    /** The MediaStore uri of the item with that file name. */
    static Uri media(String name) {
        Context context = RuntimeEnvironment.getApplication();
        try (Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"_id"}, "_display_name=?", new String[] {name}, null)) {
            // A missing name fails the test here; if several rows share the name, the first one is
            // taken.
            assertTrue(c.moveToFirst());
            // The URI is built in the generic Files collection from the row's _id, whatever the
            // item's media type.
            return MediaStore.Files.getContentUri("external", c.getLong(0));
        }
    }

    private static String name(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {"_display_name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** A file outside the shared storage, served by another provider (the app's FileProvider); its name gives its type. */
    private static Uri foreign(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only a .jpg name gets image data; any other name, z.txt included, gets the video bytes,
        // so z.txt differs from y.mp4 only by its name and its missing type.
        File file = name.endsWith(".jpg") ? Gallery.image(context.getFilesDir(), name, 10, 10, 1_600_000_000L)
                : Gallery.video(context.getFilesDir(), name, 1_600_000_000L);
        return FileProvider.getUriForFile(context, "es.telsarix.simplegallery.proveedor", file);
    }

    /** The storage root granted as the app asks for it: the document tree picker answered with the whole folder. */
    private void grantStorageRoot() {
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent());
        // Moves the clock 500 ms so the main screen's delayed file-manager setup has run before
        // the tree picker is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        app.storage.SafFileManager.openDocumentTree(main);
        assertTrue(storage.answerTreePicker(main));
        // A persisted permission shows that the picker's answer was taken and kept.
        assertFalse(RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    private static VisualizadorMultimedia view(Intent intent) {
        VisualizadorMultimedia viewer = Gallery.behindChecks(VisualizadorMultimedia.class, intent);
        // Waits for one of three outcomes: the viewer finishing, a collection with items, or the
        // single-item container holding a fragment (&& binds tighter than ||). The settle result
        // is unchecked because each test asserts its own outcome.
        Gallery.settle(() -> viewer.isFinishing() || viewer.adapter != null && viewer.adapter.getItemCount() > 0
                || viewer.singleFileContainer != null && viewer.getSupportFragmentManager().getFragments().size() > 0);
        return viewer;
    }

    @Test
    public void viewOfAMediaStoreItemOpensItsAlbumAtTheItem() {
        grantStorageRoot();
        VisualizadorMultimedia viewer = view(new Intent(Intent.ACTION_VIEW).setDataAndType(media("v.mp4"), "video/mp4"));
        assertEquals(VisualizadorMultimedia.ViewerMode.COLECCION, viewer.mode);
        assertEquals(3, viewer.adapter.getItemCount());
        // Camera's newest-first order is b, v, a, so v.mp4 sits at index 1; the title drops the
        // extension.
        assertEquals(1, viewer.pager.getCurrentItem());
        assertEquals("v", viewer.getTitle().toString());
    }

    @Test
    public void beforeAnyFolderIsGrantedViewAndReviewOfAMediaStoreImageOpenItsAlbum() {
        // The same _id under the Images collection gives the image's URI without going through the
        // Files collection.
        Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(media("a.jpg")));
        VisualizadorMultimedia viewer = view(new Intent(Intent.ACTION_VIEW).setDataAndType(image, "image/jpeg"));
        assertEquals(VisualizadorMultimedia.ViewerMode.COLECCION, viewer.mode);
        // a.jpg is Camera's oldest item, so it is the last of three, at index 2.
        assertEquals(2, viewer.pager.getCurrentItem());
        assertEquals("a", viewer.getTitle().toString());
        VisualizadorMultimedia review = view(new Intent("com.android.camera.action.REVIEW").setDataAndType(image, "image/jpeg"));
        assertEquals(VisualizadorMultimedia.ViewerMode.COLECCION, review.mode);
        // REVIEW of that same image shows b, the album's newest item, not a.
        assertEquals("b", review.getTitle().toString());
    }

    @Test
    public void viewOfAnotherProvidersUriOpensThatItemAloneByItsType() throws Exception {
        grantStorageRoot();
        VisualizadorMultimedia image = view(new Intent(Intent.ACTION_VIEW).setData(foreign("x.jpg")));
        // Items from another provider open alone, and their title keeps the extension.
        assertEquals(VisualizadorMultimedia.ViewerMode.EX_ELEMENTO_UNICO, image.mode);
        assertEquals(View.VISIBLE, image.singleFileContainer.getVisibility());
        ImageViewerFragment page = (ImageViewerFragment) image.getSupportFragmentManager().findFragmentById(R.id.visualizarUnicoFichero);
        // The bitmap loads in the background, so the drawable is awaited rather than checked at
        // once.
        assertTrue(Gallery.settle(() -> page.imageView.getDrawable() != null));
        assertEquals("x.jpg", image.getTitle().toString());

        VisualizadorMultimedia video = view(new Intent(Intent.ACTION_VIEW).setDataAndType(foreign("y.mp4"), "video/mp4"));
        assertTrue(video.getSupportFragmentManager().findFragmentById(R.id.visualizarUnicoFichero) instanceof VideoViewerFragment);

        // No type and a name that is neither image nor video: the viewer closes with the generic
        // error toast.
        VisualizadorMultimedia text = view(new Intent(Intent.ACTION_VIEW).setData(foreign("z.txt")));
        assertTrue(text.isFinishing());
        assertEquals(text.getString(R.string.errorNoEsperadoContactaDesarrollador), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamListOpensAsACollectionOfThoseUris() {
        grantStorageRoot();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(media("c.jpg"));
        uris.add(media("v.mp4"));
        // The URIs arrive only as EXTRA_STREAM, with a type and no data.
        VisualizadorMultimedia viewer = view(new Intent(Intent.ACTION_VIEW).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertEquals(VisualizadorMultimedia.ViewerMode.EX_COLECCION, viewer.mode);
        assertEquals(2, viewer.adapter.getItemCount());
        // The items keep the order in which the intent listed them.
        assertEquals(media("v.mp4"), viewer.adapter.getUri(1));
        assertEquals("c", viewer.getTitle().toString());
        viewer.pager.setCurrentItem(1);
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, so this
        // waits until the second page exists as a video page.
        assertTrue(Gallery.settle(() -> viewer.getSupportFragmentManager().findFragmentByTag("f" + viewer.adapter.getItemId(1)) instanceof VideoViewerFragment));
        assertEquals("v", viewer.getTitle().toString());
    }

    @Test
    public void cameraReviewOpensTheAlbumAndViewWithoutUriCloses() {
        grantStorageRoot();
        VisualizadorMultimedia review = view(new Intent("com.android.camera.action.REVIEW").setDataAndType(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(media("a.jpg"))), "image/jpeg"));
        assertEquals(VisualizadorMultimedia.ViewerMode.COLECCION, review.mode);
        assertEquals(3, review.adapter.getItemCount());
        assertEquals("b", review.getTitle().toString());

        // VIEW with no data closes the viewer.
        assertTrue(view(new Intent(Intent.ACTION_VIEW)).isFinishing());
    }

    /** Main list in that pick mode, tap on the Camera album; returns the album request started for result. */
    private static ShadowActivity.IntentForResult pickAlbum(MainActivity main) {
        RecyclerView albums = main.findViewById(R.id.galeriaAlbumes);
        // Two album rows, Viaje and Camera; child 1 is the Camera album that is tapped.
        assertTrue(Gallery.settle(() -> albums.getChildCount() == 2));
        Gallery.touch(albums, albums.getChildAt(1), false);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Request code 23, an AlbumActivity target and the forwarded action are what the main
        // screen later matches the result against.
        assertEquals(23, request.requestCode);
        assertEquals(AlbumActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(main.getIntent().getAction(), request.intent.getAction());
        return request;
    }

    @Test
    public void getContentReturnsTheLongPressedItemThroughAlbumAndMain() throws Exception {
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        ShadowActivity.IntentForResult request = pickAlbum(main);
        AlbumActivity album = Gallery.behindChecks(AlbumActivity.class, request.intent);
        RecyclerView grid = album.findViewById(R.id.galeriaMedia);
        assertTrue(Gallery.settle(() -> grid.getChildCount() == 3));
        // A long press on child 1 picks v.mp4, the middle of Camera's three items.
        Gallery.touch(grid, grid.getChildAt(1), true);
        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        Intent picked = shadowOf(album).getResultIntent();
        assertEquals("v.mp4", name(picked.getData()));
        // The result carries a read grant, so the caller can open the picked URI.
        assertTrue((picked.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The album's result is fed back to the main screen by hand; main then returns the same
        // data and finishes.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picked);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(picked.getData(), shadowOf(main).getResultIntent().getData());
    }

    @Test
    public void aCancelledPickKeepsTheAlbumList() {
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent(Intent.ACTION_PICK).setType("video/*"));
        // A cancelled pick comes back with no data, and the main list stays open.
        shadowOf(main).receiveResult(pickAlbum(main).intent, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
    }
}
