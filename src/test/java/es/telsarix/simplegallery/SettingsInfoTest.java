/*
 * Drives MainActivity through its options menu under Robolectric to check two screens it opens.
 * For settings, toggleLightTheme opens ActividadPreferencias for a result, taps its first
 * preference row and presses back. It then hands the settings result to MainActivity and idles the
 * main looper so the recreation that follows has run. The theme test does this twice, to go from
 * dark to light and back again. The info test builds the opened InfoActivity, checks its texts and
 * links, and presses the share button first with no plain-text receiver and then with one
 * registered in the shadow package manager.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The settings screen and its light-theme switch, and the info screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsInfoTest {
    /**
     * The application whose shadow records started activities and owns the shadow package manager
     * that the info test registers a receiver in.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void permissions() {
        // Runs before each test, so the storage permissions are already held when MainActivity is
        // built.
        Gallery.grantStoragePermissions();
    }

    private static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent());
        // Not task root: StartTest uses the same setup to reach the album list instead of the
        // start checks.
        shadowOf(controller.get()).setIsTaskRoot(false);
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // fully shown.
        return controller.setup();
    }

    /** Menu -> settings, a tap on the light-theme switch, back; the result goes back to MainActivity. */
    private static void toggleLightTheme(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.accionAjustes);
        // Taken from the activity's shadow, so the entry keeps the intent together with its
        // request code; receiveResult later matches the result to it by that intent.
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActividadPreferencias.class.getName(), opened.intent.getComponent().getClassName());
        ActividadPreferencias settings = Robolectric.buildActivity(ActividadPreferencias.class, opened.intent).setup().get();
        // The preference fragment sits in the window's content view, and child 0 of its list is
        // the first preference row.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.getListView().getChildAt(0).performClick();
        // Back finishes the settings screen with its result code and data set, which the next
        // lines read from its shadow.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Delivers the result as onActivityResult would. MainActivity is recreated on the main
        // looper, so the looper must be idled before controller.get() returns the new instance.
        shadowOf(main).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lightThemeSwitchRecreatesMainInTheChosenTheme() {
        ActivityController<MainActivity> controller = main();
        MainActivity before = controller.get();
        // A fresh install starts in the dark theme.
        assertEquals(R.style.TemaOscuro, before.getThemeResId());
        toggleLightTheme(before);
        // The recreation swapped the activity held by the controller, so the old reference is
        // stale.
        assertNotSame(before, controller.get());
        assertEquals(R.style.TemaClaro, controller.get().getThemeResId());
        // A MainActivity built from scratch must still be light, which shows that the choice was
        // stored and was not only held by the recreated instance.
        controller = main();
        assertEquals(R.style.TemaClaro, controller.get().getThemeResId());
        before = controller.get();
        // A second tap turns the switch off again, so the theme goes back to dark.
        toggleLightTheme(before);
        assertNotSame(before, controller.get());
        assertEquals(R.style.TemaOscuro, controller.get().getThemeResId());
    }

    @Test
    public void infoShowsTheVersionTheLinksAndSharesTheAppAsPlainText() throws Exception {
        MainActivity main = main().get();
        shadowOf(main).clickMenuItem(R.id.accionInfo);
        // The info screen is opened with a plain start, not for a result, so it is read from the
        // application's queue of started activities.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), opened.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(InfoActivity.class, opened).setup().get();
        assertEquals("Simple Gallery versión 1.3.5", ((TextView) info.findViewById(R.id.datosApp)).getText().toString());
        TextView rate = info.findViewById(R.id.puntuar);
        assertTrue(rate.getMovementMethod() instanceof LinkMovementMethod);
        // The rating text carries URLSpans, and the first one must point to the app's store page.
        URLSpan[] links = ((Spanned) rate.getText()).getSpans(0, rate.length(), URLSpan.class);
        assertEquals("https://play.google.com/store/apps/details?id=es.telsarix.simplegallery", links[0].getURL());
        assertTrue(((TextView) info.findViewById(R.id.tituloIconos)).getMovementMethod() instanceof LinkMovementMethod);
        // No app takes a plain-text send: the button does nothing.
        info.findViewById(R.id.compartir).performClick();
        // With no plain-text receiver, the click starts nothing, not even the chooser.
        assertNull(shadowOf(app).getNextStartedActivity());
        ComponentName messenger = new ComponentName("org.messenger", "org.messenger.Share");
        IntentFilter plainText = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        plainText.addCategory(Intent.CATEGORY_DEFAULT);
        // A fake activity that answers ACTION_SEND of text/plain in the default category, which is
        // what an implicit send needs in order to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messenger);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messenger, plainText);
        info.findViewById(R.id.compartir).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The click now wraps the send in a chooser titled with compartirCon and puts the actual
        // send intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.compartirCon), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.compartirAppContactos), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
