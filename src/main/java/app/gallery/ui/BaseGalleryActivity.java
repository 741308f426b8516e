/*
 * Base for the gallery activities: initializeViewer sets the layout, works out the launch mode
 * from the starting intent, and then, when the subclass wants one, adds the fragment from
 * createFragment into the gallery container. Subclasses supply createFragment and may replace the
 * layout or turn the fragment off.
 */
package app.gallery.ui;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.gallery.mode.GalleryMode;
import es.telsarix.simplegallery.R;

public abstract class BaseGalleryActivity extends FileManagerActivity {
    /**
     * Set by resolveLaunchMode on each initializeViewer call; it stays LAUNCHER unless the intent
     * action says otherwise.
     */
    public GalleryMode launchMode;

    @Override
    public void initializeViewer() {
        // The layout goes first because it holds the fragmentoGaleria container; the mode is
        // resolved before createFragment so subclasses can read launchMode there.
        setContentView(getLayoutId());
        resolveLaunchMode();
        if (usesFragment()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = createFragment();
            fragmentTransaction.add(R.id.fragmentoGaleria, fragment);
            // commit throws IllegalStateException once the activity state is saved; the retry
            // replaces whatever is in the container with the same fragment and uses
            // commitAllowingStateLoss, which is allowed after that point.
            try {
                fragmentTransaction.commit();
            } catch (IllegalStateException x) {
                // Se reintenta con una nueva transacción
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragmentoGaleria, fragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    public int getLayoutId() {
        return R.layout.actividad_galeria;
    }

    public boolean usesFragment() {
        return true;
    }

    public abstract Fragment createFragment();

    public void resolveLaunchMode() {
        GalleryMode exVisualizarAlbum = GalleryMode.VISUALIZAR_ALBUM_CAMARA;
        GalleryMode exSeleccionarFichero = GalleryMode.PICKER_ELEMENTO_ALBUM;
        Intent intentLaunch = getIntent();
        launchMode = GalleryMode.LAUNCHER;
        if (intentLaunch != null) {
            String action = intentLaunch.getAction();
            if (action != null) {
                switch (action) {
                    case "android.intent.action.VIEW" : {
                        launchMode = GalleryMode.VISUALIZAR_MULTIMEDIA;
                        break;
                    }
                    case "com.android.camera.action.REVIEW"
                            : {
                        launchMode = exVisualizarAlbum;
                        break;
                    }
                    case "android.intent.action.GET_CONTENT":
                    case "android.intent.action.PICK" : {
                        launchMode = exSeleccionarFichero;
                        break;
                    }
                    default : {
                        // The match is case-sensitive: an action such as "my.camera.OPEN" picks
                        // the camera album mode, while "my.CAMERA.OPEN" contains neither string
                        // and stays LAUNCHER.
                        if (action.contains("camera") || action.contains("REVIEW")) {
                            launchMode = exVisualizarAlbum;
                        }
                        break;
                    }
                }
            }
        }
    }
}
