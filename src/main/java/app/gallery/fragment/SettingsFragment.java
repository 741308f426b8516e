package app.gallery.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import es.telsarix.simplegallery.R;

public class SettingsFragment extends b.n.f {
    /**
     * Carga las preferencias de R.xml.configuracion y las establece como pantalla del fragmento.
     */
    @Override
    public void H0(Bundle savedInstanceState, String rootKey) {
        // The screen cannot be built without the manager, so this fails immediately.
        final b.n.j screenManager = this.W;
        if (screenManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            Context themedContext = s();
            PreferenceScreen preferenceScreen;
            // The flag stays set only while the XML is inflated and attached, and is cleared
            // before rootKey is resolved.
            screenManager.e = true;
            b.n.i inflater = new b.n.i(themedContext, screenManager);
            Resources res=themedContext.getResources();
            XmlResourceParser parser = res.getXml(R.xml.configuracion);

            Preference rootPreferences;
            try {
                rootPreferences = inflater.c(parser, null);
            } finally {
                // The parser is closed even if inflation throws.
                parser.close();
            }
            preferenceScreen = (PreferenceScreen) rootPreferences;

            rootPreferences.o(screenManager);

            SharedPreferences.Editor editor = screenManager.d;
            // Edits made during inflation are written once, asynchronously.
            if (editor != null) editor.apply();

            screenManager.e = false;
            if (rootKey != null) {
                // A non-null rootKey narrows the screen to that nested preference, which must
                // itself be a PreferenceScreen.
                rootPreferences = preferenceScreen.G(rootKey);

                if (!(rootPreferences instanceof PreferenceScreen)) {
                    throw new IllegalArgumentException("Preference object with key " + rootKey + " is not a PreferenceScreen");
                }

                preferenceScreen = (PreferenceScreen)rootPreferences;
            }

            boolean changed = false;
            b.n.j preferenceManager = this.W;
            PreferenceGroup oldScreen = preferenceManager.g;
            // The old screen is detached and the new one stored only when they differ.
            if (preferenceScreen != oldScreen) {
                if (oldScreen != null) {
                    oldScreen.s();
                }

                preferenceManager.g = preferenceScreen;
                changed = true;
            }

            if (changed && preferenceScreen != null) {
                this.Y = true;
                // At most one message 1 is queued; a request while one is pending adds nothing.
                if (this.Z && !b0.hasMessages(1)) {
                    b0.obtainMessage(1).sendToTarget();
                }
            }

        }
    }
}
