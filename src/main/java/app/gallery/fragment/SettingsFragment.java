/*
 * Shows the app's settings screen by inflating the preference hierarchy from the configuracion XML
 * resource; a non-null rootKey opens it at the nested screen with that key.
 */
package app.gallery.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import es.telsarix.simplegallery.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Carga las preferencias de R.xml.configuracion y las establece como pantalla del fragmento.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.configuracion, rootKey);
    }
}
