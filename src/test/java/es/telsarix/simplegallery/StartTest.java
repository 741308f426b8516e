/*
 * Contrasts two ways of starting MainActivity. As task root from the launcher, following every
 * screen it opens, it ends on the forced-update screen. As a non-root activity with the storage
 * and wallpaper permissions granted, it shows its album list.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import es.telsarix.simplegallery.seguridad.forzarActualizaciones.ActividadForzarActualizacion;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Started as a launcher, past 16/4/2022 the forced update screen ends up on top. */
    @Test
    public void launcherStartShowsForcedUpdateScreen() {
        Activity screen = StartScreen.start();
        // The class name is the failure message, so a failure names the screen that ended up on
        // top.
        assertTrue(screen.getClass().getName(), screen instanceof ActividadForzarActualizacion);
        TextView text = screen.findViewById(R.id.descripcionPantallaSeguridad);
        // The description must name the app package that the update screen refers to.
        assertTrue(text.getText().toString().contains("com.example.simplegallery"));
    }

    @Test
    public void behindTheChecksShowsTheAlbumList() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Not task root, which keeps MainActivity on its album list instead of the start checks
        // that the first test reaches.
        shadowOf(controller.get()).setIsTaskRoot(false);
        MainActivity main = controller.setup().get();
        RecyclerView albums = main.findViewById(R.id.galeriaAlbumes);
        // isShown holds only when the view and all its ancestors are visible and attached to a
        // window.
        assertTrue(albums.isShown());
    }
}
