/*
 * Robolectric tests that open the image editor from the viewer, rotate the image, save it, and
 * check the written file's format, size, pixel layout and MediaStore entry. The fixture's 40 by 30
 * image has a red 20 by 15 block in its top left corner, so each rotation is confirmed by where
 * red lands in the saved bitmap. PrimaryStorage serves the temporary folder as storage and answers
 * the folder picker, which lets one test follow both the refused save and the save after the
 * grant.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImageView;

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

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import stubs.robolectric.PrimaryStorage;

/** The image editor, opened from the viewer's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    private PrimaryStorage storage;

    /** Camera grid: foto.jpg (40 x 30, its top left quarter red), then foto_1.jpg; album Viaje is newer. */
    @Before
    public void folder() throws Exception {
        File root = temporary.newFolder("storage");
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.RED);
        // fillRect(0, 0, 20, 15) paints exactly the top left quarter of 40 by 30. Its inside stays
        // clearly red after JPEG compression.
        graphics.fillRect(0, 0, 20, 15);
        File foto = new File(root, "DCIM/Camera/foto.jpg");
        foto.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", foto);
        // setLastModified takes milliseconds, while Gallery.image takes seconds. 1_600_000_100_000
        // ms is 100 s after foto_1.jpg's 1_600_000_000 s, so foto.jpg is the newest item in
        // Camera.
        foto.setLastModified(1_600_000_100_000L);
        Gallery.image(root, "DCIM/Camera/foto_1.jpg", 8, 6, 1_600_000_000L);
        Gallery.image(root, "Pictures/Viaje/c.jpg", 8, 6, 1_700_000_000L);
        storage = PrimaryStorage.install(root);
        Gallery.grantStoragePermissions();
    }

    /** Edit in the viewer's menu: the editor it starts for result 131, with the image loaded. */
    private static EditorImagen edit(VisualizadorMultimedia viewer) {
        ViewerMenuTest.menu(viewer, R.id.accionEditarImagen);
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        // The editor has to be started for a result with request code 131.
        assertEquals(131, started.requestCode);
        EditorImagen editor = Gallery.behindChecks(EditorImagen.class, started.intent);
        // The intrinsic size proves that the full 40 by 30 source was loaded before any edit.
        assertSize(((CropImageView) editor.findViewById(R.id.cropImageView)).getDrawable(), 40, 30);
        return editor;
    }

    private static void assertSize(Drawable shown, int width, int height) {
        assertEquals(width, shown.getIntrinsicWidth());
        assertEquals(height, shown.getIntrinsicHeight());
    }

    /** Saves: the toast, RESULT_OK, and the editor closes. */
    private static void save(EditorImagen editor) {
        ViewerMenuTest.menu(editor, R.id.guardarEdicion);
        // The editor finishes asynchronously after saving, so the test waits for isFinishing
        // before reading the toast and the result code.
        assertTrue(Gallery.settle(editor::isFinishing));
        assertEquals("Imagen guardada", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    /** The saved file is a PNG of that size, known to the MediaStore, its red quarter where the rotation put it. */
    private static void assertSaved(File saved, int width, int height, int redX, int redY) throws IOException {
        byte[] magic = new byte[4];
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(4, in.read(magic));
        }
        // ISO_8859_1 maps each byte to one char, so the four bytes compare directly with the
        // standard PNG signature, whatever the file's name.
        assertEquals("\u0089PNG", new String(magic, java.nio.charset.StandardCharsets.ISO_8859_1));
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        int red = bitmap.getPixel(redX, redY);
        // The thresholds allow slight resampling but require a clearly red pixel. The hex colour
        // is the failure message.
        assertTrue(Integer.toHexString(red), Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60);
        assertTrue(ViewerMenuTest.inMediaStore(saved));
    }

    @Test
    public void rotatedLeftAndSavedBesideTheSourceUnderTheNextFreeNumber() throws Exception {
        VisualizadorMultimedia viewer = ViewerMenuTest.viewer(0, 2);
        ViewerMenuTest.grantStorage(storage, viewer);
        EditorImagen editor = edit(viewer);
        ViewerMenuTest.menu(editor, R.id.rotarIzq);
        // A quarter turn swaps the drawable's size from 40 by 30 to 30 by 40.
        assertSize(((CropImageView) editor.findViewById(R.id.cropImageView)).getDrawable(), 30, 40);
        // foto.jpg and foto_1.jpg exist, so the next free name is foto_2.jpg. Turning
        // anticlockwise maps (x, y) to (y, 39 - x), which moves red to x 0 to 14 and y 20 to 39;
        // the checked pixel (5, 35) falls inside.
        save(editor);
        // Turned anticlockwise: the top left quarter is now the bottom left one.
        assertSaved(new File(storage.folder, "DCIM/Camera/foto_2.jpg"), 30, 40, 5, 35);
    }

    @Test
    public void aSaveTheStorageRefusesShowsTheTipsOnceAndAfterTheGrantSaves() throws Exception {
        VisualizadorMultimedia viewer = ViewerMenuTest.viewer(0, 2);
        // There is no grantStorage call here, so the first save is refused and the tip dialogs
        // appear.
        EditorImagen editor = edit(viewer);
        ViewerMenuTest.menu(editor, R.id.guardarEdicion);
        assertTrue(Gallery.settle(() -> "No se pudo guardar la imagen recortada".equals(ShadowToast.getTextOfLatestToast())));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Counting only dialogs that contain textoTip makes other dialogs irrelevant to the
        // shown-once check.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.textoTip) != null).count());
        assertFalse(editor.isFinishing());
        for (int tip = 0; tip < 3; tip++) { // Next, Next, Open
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // After the tips, the picker answer grants the folder, and the same save then succeeds
        // under the number 2, as in the first test.
        assertTrue(storage.answerTreePicker(editor));
        save(editor);
        assertTrue(new File(storage.folder, "DCIM/Camera/foto_2.jpg").exists());
    }

    @Test
    public void anImageAtTheStorageRootIsSavedBesideIt() throws Exception {
        // This file lies directly in the storage folder, with no album folder above it.
        Gallery.image(storage.folder, "raiz.jpg", 40, 30, 1_500_000_000L);
        VisualizadorMultimedia viewer = ViewerMenuTest.single(OpenWithTest.media("raiz.jpg"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600)); // the file manager is set up after 500 ms
        ViewerMenuTest.grantStorage(storage, viewer);
        save(edit(viewer));
        // When only the source name is taken, numbering starts at _1.
        assertTrue(new File(storage.folder, "raiz_1.jpg").exists());
    }

    @Test
    public void withoutAnImageRotateAndSaveDoNothing() {
        // An intent without an image: rotate and save must be ignored without a crash, and the
        // editor stays open.
        EditorImagen editor = Gallery.behindChecks(EditorImagen.class, new android.content.Intent());
        ViewerMenuTest.menu(editor, R.id.rotarIzq);
        ViewerMenuTest.menu(editor, R.id.guardarEdicion);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void anotherAppsImageIsSavedAsANewMediaStoreImage() throws Exception {
        File foto = new File(storage.folder, "DCIM/Camera/foto.jpg");
        VisualizadorMultimedia viewer = ViewerMenuTest.single(
                FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "es.telsarix.simplegallery.proveedor", foto));
        EditorImagen editor = edit(viewer);
        ViewerMenuTest.menu(editor, R.id.rotarIzq);
        // Two quarter turns make 180 degrees, mapping (x, y) to (39 - x, 29 - y). The size stays
        // 40 by 30, red moves to x 20 to 39 and y 15 to 29, and (35, 25) lies inside.
        ViewerMenuTest.menu(editor, R.id.rotarIzq);
        save(editor);
        // Files named only with digits and .png under Pictures are the new images, and exactly one
        // must appear.
        File[] saved = new File(storage.folder, "Pictures").listFiles((dir, name) -> name.matches("\\d+\\.png"));
        assertEquals(1, saved.length);
        assertSaved(saved[0], 40, 30, 35, 25);
    }
}
