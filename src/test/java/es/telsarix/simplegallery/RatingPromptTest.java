/*
 * Counts MainActivity launches and drives the rate-or-share prompt through stored preferences.
 * Each launch clears RatingPrompt's initialized flag so its state is read again, as in a new
 * process. launchUntil writes a launch count just short of a threshold and then launches twice.
 * The tests assert how the counters in the "puntuarCompartir" preferences move after each button.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.gallery.ui.rating.RatingPrompt;

/** MainActivity's launches counted in RatingPrompt and the rate-or-share prompt. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    private static final Uri STORE = Uri.parse("https://play.google.com/store/apps/details?id=es.telsarix.simplegallery");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void permissions() {
        Gallery.grantStoragePermissions();
    }

    @After
    public void forget() {
        // The next user of MainActivity reads the prompt's state from its own storage.
        RatingPrompt.instance.initialized = false;
    }

    private SharedPreferences stored() {
        return app.getSharedPreferences("puntuarCompartir", Context.MODE_PRIVATE);
    }

    /** A launch of the app in a new process (the prompt's state is read again); returns the prompt if it shows. */
    private AlertDialog launch() {
        // Without this reset, the prompt would keep its in-memory state and ignore the edited
        // preferences.
        RatingPrompt.instance.initialized = false;
        Gallery.behindChecks(MainActivity.class, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog kept from an earlier launch but already closed does not count as a prompt from
        // this launch.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        assertEquals(app.getString(R.string.pedirValoracionComparticion), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** Launches up to the one before the given launch count, then the one with it; only that one may prompt. */
    private AlertDialog launchUntil(int launchCount) {
        // Stores n - 2, since each launch adds one: for 73 the first launch reaches 72 without a
        // prompt and the second reaches 73.
        stored().edit().putInt("launchCount", launchCount - 2).commit();
        assertNull(launch());
        return launch();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchesAreCountedAcrossRestartsAndThePromptComesOnThe73rd() {
        assertNull(launch());
        assertNull(launch());
        assertEquals(2, stored().getInt("launchCount", -1));
        assertNotNull(launchUntil(73));
        // Showing the prompt resets the launch count to 0, and the stage stays 0.
        assertEquals(0, stored().getInt("launchCount", -1));
        assertEquals(0, stored().getInt("stage", -1));
    }

    @Test
    public void noOrCancelAddsADismissalAndTheNextWaitsMoreThan36LaunchesPerDismissal() {
        // After one dismissal the next prompt comes at 37; after a cancel it comes at 73, 36 more
        // launches per dismissal.
        click(launchUntil(73), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, stored().getInt("dismissCount", -1));
        launchUntil(37).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, stored().getInt("dismissCount", -1));
        assertNotNull(launchUntil(73));
        // Neither No nor a cancel starts the store page.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void yesOpensTheStorePageAndMovesTheStageAfterTheSecondYesItNeverShowsAgain() {
        click(launchUntil(73), DialogInterface.BUTTON_POSITIVE);
        // Yes opens the store page and moves to stage 1, after which the next prompt comes at 37.
        assertEquals(STORE, shadowOf(app).getNextStartedActivity().getData());
        assertEquals(1, stored().getInt("stage", -1));
        click(launchUntil(37), DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(app).getNextStartedActivity().getData());
        assertEquals(2, stored().getInt("stage", -1));
        // Even a count far past every threshold gives no prompt at stage 2.
        stored().edit().putInt("launchCount", 1000).commit();
        assertNull(launch());
        assertNull(launch());
    }
}
