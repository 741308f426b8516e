/*
 * Shows the settings fragment full screen under an action bar with an up button. The theme is
 * picked from the stored light-theme flag before the window is set up; when the flag is missing,
 * the dark theme is used.
 */
package es.telsarix.simplegallery;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.gallery.fragment.SettingsFragment;
import app.gallery.mode.ThemeOption;

/**
 * Pantalla de ajustes: muestra SettingsFragment (R.xml.configuracion) y devuelve RESULT_OK a
 * MainActivity para que esta se recree con los ajustes elegidos.
 */
public class ActividadPreferencias extends AppCompatActivity {

	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		// El tema de la aplicación, como en el resto de pantallas, antes de super.onCreate
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ThemeOption tema = prefs.getBoolean("activarTemaClaro", false) ? ThemeOption.CLARO : ThemeOption.OSCURO;
		// This must come before super.onCreate, because AppCompat sets up the window decor there
		// and would otherwise keep the manifest theme.
		setTheme(tema.themeRes);

		super.onCreate( savedInstanceState );
		setTitle(R.string.ajustes);
		ActionBar appBar = getSupportActionBar();
		if (appBar!=null){
			appBar.setHomeButtonEnabled(true);
			appBar.setDisplayHomeAsUpEnabled(true);  // muestra el botón de volver atrás
		}

		// On recreation, such as after a rotation, the fragment manager restores the existing
		// SettingsFragment, so adding another here would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}

		// MainActivity se recrea al volver para aplicar los ajustes
		setResult(RESULT_OK);
	}

	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up behaves like back. Since setResult runs in every onCreate, leaving by either
			// route reports RESULT_OK, even if no setting changed.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
