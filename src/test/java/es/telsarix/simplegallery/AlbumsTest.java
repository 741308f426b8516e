package es.telsarix.simplegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.io.File;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    @Before
    public void folder() throws Exception {
        File root = temporary.newFolder("storage");
        Gallery.twoAlbums(root);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void albumListShowsOneRowPerBucketNewestFirst() {
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent());
        RecyclerView albums = main.findViewById(R.id.galeriaAlbumes);
        assertTrue(Gallery.settle(() -> albums.getChildCount() == 2));
        View first = albums.getChildAt(0);
        assertEquals("Viaje", text(first, R.id.tituloAlbumGaleria));
        assertTrue(text(first, R.id.contadorElementos).contains("1"));
        assertEquals("Camera", text(albums.getChildAt(1), R.id.tituloAlbumGaleria));
        assertTrue(text(albums.getChildAt(1), R.id.contadorElementos).contains("3"));
        ImageView thumbnail = first.findViewById(R.id.imagenRepresentativaAlbumGaleria);
        assertTrue(Gallery.settle(() -> thumbnail.getDrawable() != null));
    }

    @Test
    public void tappingAnAlbumOpensItsItemsNewestFirst() {
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent());
        RecyclerView albums = main.findViewById(R.id.galeriaAlbumes);
        assertTrue(Gallery.settle(() -> albums.getChildCount() == 2));
        Gallery.touch(albums, albums.getChildAt(1), false);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(AlbumActivity.class.getName(), opened.getComponent().getClassName());
        AlbumActivity album = Gallery.behindChecks(AlbumActivity.class, opened);
        RecyclerView grid = album.findViewById(R.id.galeriaMedia);
        assertTrue(Gallery.settle(() -> grid.getChildCount() == 3));
        View video = grid.getChildAt(1);
        assertEquals(View.VISIBLE, video.findViewById(R.id.iconoPlayVideo).getVisibility());
        assertEquals("v.mp4", text(video, R.id.textoVideoAlbum));
    }
}
