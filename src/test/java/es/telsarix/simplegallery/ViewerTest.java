/*
 * Tests the viewer reached by a long press in the Camera album grid under Robolectric: paging and
 * titles, video play and pause, and full screen. The setup writes three files whose timestamps
 * order the grid as b.png, v.mp4, a.jpg. openViewer() walks the main album list and the album grid
 * to the viewer, and page() finds the fragment the pager created for a position. Checks on pages
 * go through Gallery.settle, because pages and images appear after the viewer has started.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.gallery.fragment.VideoViewerFragment;
import app.gallery.ui.fragment.ImageViewerFragment;
import stubs.robolectric.PrimaryStorage;

/** The viewer opened by a long press in an album grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    @Before
    public void folder() throws Exception {
        File root = temporary.newFolder("storage");
        Gallery.image(root, "DCIM/Camera/a.jpg", 40, 30, 1_600_000_000L);
        Gallery.video(root, "DCIM/Camera/v.mp4", 1_600_000_050L);
        Gallery.image(root, "DCIM/Camera/b.png", 20, 10, 1_600_000_100L);
        // The storage object is not kept, since no test here reads files back.
        PrimaryStorage.install(root);
        Gallery.grantStoragePermissions();
    }

    /** Main list -> album -> long press on the grid item at position; returns the viewer started. */
    private static VisualizadorMultimedia openViewer(int position) {
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent());
        RecyclerView albums = main.findViewById(R.id.galeriaAlbumes);
        // Only the Camera album exists, so the list has a single row.
        assertTrue(Gallery.settle(() -> albums.getChildCount() == 1));
        Gallery.touch(albums, albums.getChildAt(0), false);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AlbumActivity album = Gallery.behindChecks(AlbumActivity.class, opened);
        RecyclerView grid = album.findViewById(R.id.galeriaMedia);
        assertTrue(Gallery.settle(() -> grid.getChildCount() == 3));
        // true is a long press, which opens the viewer on the item at that position.
        Gallery.touch(grid, grid.getChildAt(position), true);
        // Taken from the album activity's own started intents and checked by class name before the
        // viewer is built from it.
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(VisualizadorMultimedia.class.getName(), viewer.getComponent().getClassName());
        return Gallery.behindChecks(VisualizadorMultimedia.class, viewer);
    }

    private static Fragment page(VisualizadorMultimedia viewer, int position) {
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" followed by the item id.
        // The result is null while the pager has not created that page.
        return viewer.getSupportFragmentManager().findFragmentByTag("f" + viewer.adapter.getItemId(position));
    }

    @Test
    public void longPressOpensTheItemAndSwipingFollowsThePages() {
        VisualizadorMultimedia viewer = openViewer(1);
        ViewPager2 pager = viewer.findViewById(R.id.visualizadorContenidoAlbumDirectorio);
        assertTrue(Gallery.settle(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 3
                && page(viewer, 1) != null));
        // Position 1 is v.mp4, and the title is the name without its extension.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("v", viewer.getTitle().toString());
        assertTrue(page(viewer, 1) instanceof VideoViewerFragment);
        pager.beginFakeDrag();
        // A negative drag of 70 % of the width swipes toward the next page, item 2: a.jpg.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        assertTrue(Gallery.settle(() -> pager.getCurrentItem() == 2 && page(viewer, 2) != null && page(viewer, 2).getView() != null));
        assertEquals("a", viewer.getTitle().toString());
        ImageViewerFragment image = (ImageViewerFragment) page(viewer, 2);
        // The image is loaded after the page exists, so the wait is for the drawable.
        assertTrue(Gallery.settle(() -> image.imageView.getDrawable() != null));
    }

    @Test
    public void videoPageTapPlaysAndPausesAndUnplugPauses() {
        VisualizadorMultimedia viewer = openViewer(1);
        assertTrue(Gallery.settle(() -> viewer.adapter != null && page(viewer, 1) != null
                && page(viewer, 1).getView() != null));
        VideoViewerFragment video = (VideoViewerFragment) page(viewer, 1);
        // The video page opens paused, with the play icon shown.
        assertFalse(video.player.getPlayWhenReady());
        assertEquals(View.VISIBLE, video.playIcon.getVisibility());
        video.playerView.performClick();
        assertTrue(video.player.getPlayWhenReady());
        assertEquals(View.INVISIBLE, video.playIcon.getVisibility());
        video.playerView.performClick();
        assertFalse(video.player.getPlayWhenReady());
        assertEquals(View.VISIBLE, video.playIcon.getVisibility());
        // The third tap starts playback again, so the broadcasts below act on a playing video.
        video.playerView.performClick();
        // state 1, a headset plugged in, leaves playback running. state 0, unplugged, pauses it.
        viewer.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Runs the main looper so the broadcast is delivered before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.player.getPlayWhenReady());
        viewer.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.player.getPlayWhenReady());
    }

    @Test
    public void fullScreenHidesTheBarAndTheLeaveIconBringsItBack() {
        VisualizadorMultimedia viewer = openViewer(0);
        assertTrue(Gallery.settle(() -> viewer.adapter != null && viewer.adapter.getItemCount() == 3));
        // Selected through the activity's real options menu.
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.accionActivarFullScreen));
        View leave = viewer.findViewById(R.id.iconoNormalScreen);
        assertFalse(viewer.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, leave.getVisibility());
        leave.performClick();
        // The leave icon's work is posted, so the looper must run before the action bar shows
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, leave.getVisibility());
    }
}
