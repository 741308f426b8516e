/*
 * Robolectric tests of the album list and the album screen over a temporary storage tree filled by
 * Gallery.twoAlbums; the assertions show a Camera album with three items and a newer Viaje album
 * with one. Each test starts its screen through Gallery.behindChecks and polls with
 * Gallery.settle, because rows and thumbnails fill in asynchronously.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;


/**
 * NATIVE graphics mode makes Bitmap and Canvas really draw pixels, which isBlue needs in order to
 * read the thumbnail's colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    @Before
    public void folder() throws Exception {
        File root = temporary.newFolder("storage");
        Gallery.twoAlbums(root);
        // Viaje's picture all blue, so its thumbnail tells itself apart from the grey placeholder.
        BufferedImage blue = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = blue.createGraphics();
        graphics.setColor(java.awt.Color.BLUE);
        graphics.fillRect(0, 0, 8, 6);
        // ImageIO writes a real, decodable JPEG. Compression shifts a flat blue only slightly,
        // which isBlue's thresholds allow.
        ImageIO.write(blue, "jpg", new File(root, "Pictures/Viaje/c.jpg"));
    }

    /** Whether the view shows a drawable whose middle pixel is blue. */
    private static boolean isBlue(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A view with zero width or height has not been laid out yet. Returning false makes settle
        // keep waiting instead of drawing nothing.
        if (drawable == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        int pixel = shown.getPixel(view.getWidth() / 2, view.getHeight() / 2);
        // The centre pixel avoids edges where scaling might show background. The thresholds accept
        // a compressed blue but reject the grey placeholder, whose channels are about equal.
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void albumListShowsOneRowPerBucketNewestFirst() {
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent());
        RecyclerView albums = main.findViewById(R.id.galeriaAlbumes);
        // Polls until exactly two rows are bound, one per bucket.
        assertTrue(Gallery.settle(() -> albums.getChildCount() == 2));
        View first = albums.getChildAt(0);
        assertEquals("Viaje", text(first, R.id.tituloAlbumGaleria));
        // contains rather than equals, so the label's wording around the count does not matter.
        assertTrue(text(first, R.id.contadorElementos).contains("1"));
        assertEquals("Camera", text(albums.getChildAt(1), R.id.tituloAlbumGaleria));
        assertTrue(text(albums.getChildAt(1), R.id.contadorElementos).contains("3"));
        ImageView thumbnail = first.findViewById(R.id.imagenRepresentativaAlbumGaleria);
        // The thumbnail loads after its row appears, so it is waited for separately.
        assertTrue(Gallery.settle(() -> isBlue(thumbnail)));
    }

    @Test
    public void albumsWhoseNewestFilesShareTheirSecondAreBothListed() throws Exception {
        File root = new File(temporary.getRoot(), "storage");
        // lastModified is in milliseconds and Gallery.image takes seconds; for example,
        // 1700000000123 ms becomes 1700000000 s. d.jpg then shares c.jpg's newest second, and
        // three rows prove that two buckets with equal dates are both listed.
        Gallery.image(root, "Pictures/Otro/d.jpg", 8, 6, new File(root, "Pictures/Viaje/c.jpg").lastModified() / 1000);
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent());
        RecyclerView albums = main.findViewById(R.id.galeriaAlbumes);
        assertTrue(Gallery.settle(() -> albums.getChildCount() == 3));
    }

    @Test
    public void tappingAnAlbumOpensItsItemsNewestFirst() {
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent());
        RecyclerView albums = main.findViewById(R.id.galeriaAlbumes);
        assertTrue(Gallery.settle(() -> albums.getChildCount() == 2));
        // Row 1 is Camera, because Viaje is newer and comes first.
        Gallery.touch(albums, albums.getChildAt(1), false);
        // Robolectric only records the started intent, so the test launches AlbumActivity from it
        // itself.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(AlbumActivity.class.getName(), opened.getComponent().getClassName());
        AlbumActivity album = Gallery.behindChecks(AlbumActivity.class, opened);
        RecyclerView grid = album.findViewById(R.id.galeriaMedia);
        assertTrue(Gallery.settle(() -> grid.getChildCount() == 3));
        // Child 1 is the video, since the newest-first Camera grid holds b.png, v.mp4, a.jpg.
        View video = grid.getChildAt(1);
        assertEquals(View.VISIBLE, video.findViewById(R.id.iconoPlayVideo).getVisibility());
        assertEquals("v.mp4", text(video, R.id.textoVideoAlbum));
    }
}
