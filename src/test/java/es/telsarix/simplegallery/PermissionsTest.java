/*
 * Covers the storage permission flow when the main screen starts. SET_WALLPAPER is held from the
 * start, while read and write storage must be requested. answer() replies to the screen's latest
 * request with whatever is granted at that moment, so each test changes the grants first and then
 * answers. After a denial, the screen either shows a non-cancelable ask-again dialog or closes
 * with a toast, depending on whether the rationale flag is set. The album list is only built once
 * both permissions are held.
 */
package es.telsarix.simplegallery;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.SET_WALLPAPER;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The storage permissions asked at start (PermissionRequester through FileManagerActivity). */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void wallpaperOnly() {
        // A normal permission, held from the install; the storage ones are asked for.
        shadowOf(app).grantPermissions(SET_WALLPAPER);
    }

    /** The system's answer to the request the screen made last: each permission asked gets its current state. */
    private static PermissionsRequest answer(MainActivity main) {
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // One result per permission asked, taken from its current check, so grants made just
        // before this call count as granted.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = main.checkSelfPermission(request.requestedPermissions[i]);
        }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs the dialog, toast or content work that the answer posted.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    private static AlertDialog askAgainDialog(MainActivity main) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks that the newest dialog is the ask-again one and that it is still open.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(main.getString(R.string.msssa_appNecesitaPermisos), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return (AlertDialog) dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedOnALaterAnswerTheContentIsBuiltThen() {
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent());
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        // Sorted on a copy, so the check does not depend on the order of the request.
        String[] asked = request.requestedPermissions.clone();
        Arrays.sort(asked);
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, asked);
        // No album list exists while the request is pending.
        assertNull(main.findViewById(R.id.galeriaAlbumes));
        // An interrupted answer (no results) and an answer to another request leave the request pending.
        main.onRequestPermissionsResult(0, request.requestedPermissions, new int[0]);
        main.onRequestPermissionsResult(7, request.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Neither ignored answer shows a dialog or toast or closes the screen.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(main.isFinishing());
        assertNull(main.findViewById(R.id.galeriaAlbumes));
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        answer(main);
        // The list is built as soon as a matching answer grants both permissions.
        assertNotNull(main.findViewById(R.id.galeriaAlbumes));
        assertFalse(main.isFinishing());
    }

    @Test
    public void deniedButAskableTheDialogAsksAgainOnYesAndClosesTheScreenOnNo() {
        // With the rationale flag set, the denied write permission counts as askable again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent());
        // Read is granted and write stays denied, so the first answer is a partial denial.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        PermissionsRequest first = answer(main);
        AlertDialog dialog = askAgainDialog(main);
        // The dialog cannot be dismissed without choosing one of its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Yes asks again, only for what is still missing.
        PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
        assertFalse(first == again);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, again.requestedPermissions);
        assertFalse(main.isFinishing());
        // Answering makes no new request, so the last request stays the repeated one.
        assertSame(again, answer(main));
        AlertDialog second = askAgainDialog(main);
        // A second denial opens a new dialog instead of reusing the first.
        assertFalse(second == dialog);
        click(second, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.msssa_caracteristicaDeshabilitadaFaltanPermisos), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertNull(main.findViewById(R.id.galeriaAlbumes));
    }

    @Test
    public void deniedForGoodTheSettingsToastShowsAndTheScreenCloses() {
        MainActivity main = Gallery.behindChecks(MainActivity.class, new Intent());
        // Both permissions are denied and no rationale flag is set, so no dialog appears.
        answer(main);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.msssa_caracteristicaDeshabilitadaFaltanPermisosVeAjustes), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertNull(main.findViewById(R.id.galeriaAlbumes));
    }
}
