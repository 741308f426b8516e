/*
 * Shows one album. The album id and title come from the launching intent, and the id goes to an
 * AlbumGalleryFragment together with a view-only flag; the title and the Up button are then set on
 * the action bar.
 */
package es.telsarix.simplegallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.gallery.ui.BaseGalleryActivity;
import app.gallery.fragment.AlbumGalleryFragment;
import app.gallery.mode.GalleryMode;

/**
 * Actividad para presentar el contenido de un álbum.
 * Parámetros del intent:
 * - idAlbum: Identificador del álbum.
 * - tituloAlbum: Título del álbum.
 */
public class AlbumActivity extends BaseGalleryActivity {

  /**
   * Identificador del álbum
   */
  public long idAlbum;
  /**
   * Título del álbum
   */
  public String tituloAlbum;

  @Override
  public void resolveLaunchMode() {
    super.resolveLaunchMode();

    Intent in = getIntent();
    // A missing extra yields -1, which is passed on to the fragment unchanged.
    idAlbum = in.getLongExtra("idAlbum", -1L);
    tituloAlbum = in.getStringExtra("tituloAlbum");
  }

  @Override
  public Fragment createFragment() {
    long id = idAlbum;
    // View-only mode is set only when the launch mode is LAUNCHER.
    boolean modoVisualizar = launchMode == GalleryMode.LAUNCHER;
    Fragment fragment = new AlbumGalleryFragment();
    Bundle args = new Bundle();
    args.putLong("idAlbum", id);
    args.putBoolean("kFmodoVisualizar", modoVisualizar);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    androidx.appcompat.app.ActionBar ab = getSupportActionBar();
    if (ab != null) {
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    // Establece el título del álbum
    String tituloAlbumTemp = tituloAlbum;
    // With no title extra the default activity title stays.
    if (tituloAlbumTemp != null) {
      setTitle(tituloAlbumTemp);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // Up acts like Back; other items return false without reaching super.
      onBackPressed();
      return true;
    }
    return false;
  }

}
