/*
 * Tests the start-up integrity checks and the update deadlines. A launcher start on the bare
 * Robolectric install is sent to the forced-update screen and to the security screen, which
 * explains the first check that failed. The security test passes ActividadSeguridad an expected
 * signature and an installer flag through its extras, walking the reasons in the order signature,
 * installer, root. sign() and root() change the shadow package manager so that the signature can
 * match and a root manager package is present. The signature screen shows the computed value and
 * one line per check. The last test follows the three places the update dialog's button can open.
 */
package es.telsarix.simplegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.security.MessageDigest;
import java.util.Base64;

import app.core.ui.security.update.UpdateDialogListener;
import app.storage.MediaUtils;
import es.telsarix.simplegallery.seguridad.forzarActualizaciones.ActividadForzarActualizacion;
import es.telsarix.simplegallery.seguridad.integridadIngInversa.ActividadObtenerFirma;
import es.telsarix.simplegallery.seguridad.integridadIngInversa.ActividadSeguridad;

/** Integrity check (ActividadSeguridad, ActividadObtenerFirma) and the update dates. */
@RunWith(RobolectricTestRunner.class)
public class StartChecksTest {
    /**
     * The store address the security texts are expected to contain; several of them take it as a
     * format argument.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.example.simplegallery";
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String string(int id, Object... args) {
        // Uses the plain getString when there are no arguments, so a resource without placeholders
        // is read as it is.
        return args.length == 0 ? app.getString(id) : app.getString(id, args);
    }

    /** Signs the install with a certificate and returns what the check computes for it: Base64 of its SHA-256. */
    private String sign() throws Exception {
        // The expected value below is derived from these same bytes, so the test and the check
        // hash identical input.
        byte[] certificate = {0x30, 0x03, 0x02, 0x01, 0x07};
        // The app's own mutable PackageInfo is edited in place, so later package lookups for this
        // install report the new signature.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(certificate)};
        // Standard padded Base64 of the 32-byte digest, 44 characters long; the tests pass it as
        // the expected signature in the screens' extras.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate));
    }

    /** A root manager app installed on the device, which RootBeer looks for. */
    private void root() {
        PackageInfo superSu = new PackageInfo();
        superSu.packageName = "eu.chainfire.supersu";
        // Installed with nothing but a package name; once the signature and installer pass, the
        // security screen shows the root reason.
        shadowOf(app.getPackageManager()).installPackage(superSu);
    }

    private ActividadSeguridad security(Bundle extras) {
        // Each call builds a new activity from the Bundle as it stands, so the same Bundle can be
        // edited between calls to reach the next reason.
        return Robolectric.buildActivity(ActividadSeguridad.class, new Intent(app, ActividadSeguridad.class).putExtras(extras)).setup().get();
    }

    @Test
    public void rootStartOnAnUntrustedInstallGoesToTheSecurityScreenWithTheSignatureReason() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Not marked as non-task-root, so MainActivity runs its start checks and finishes without
        // building the album list or asking for a permission.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(main.isFinishing());
        assertNull(main.findViewById(R.id.galeriaAlbumes));
        assertNull(shadowOf(main).getLastRequestedPermission());
        ShadowApplication started = shadowOf(app);
        // Two screens were started: ActividadForzarActualizacion comes out of the queue before
        // ActividadSeguridad.
        assertEquals(ActividadForzarActualizacion.class.getName(), started.getNextStartedActivity().getComponent().getClassName());
        Intent redirect = started.getNextStartedActivity();
        assertEquals(ActividadSeguridad.class.getName(), redirect.getComponent().getClassName());
        // The redirect carries no expected signature that matches this install, so the signature
        // reason is shown.
        ActividadSeguridad screen = Robolectric.buildActivity(ActividadSeguridad.class, redirect).setup().get();
        assertEquals(string(R.string.msssa_secErrIntegridad), text(screen, R.id.presentarProblemaSeguridad));
        assertEquals(string(R.string.msssa_secErrIntegridadDetalles, STORE), text(screen, R.id.extDetalles1));
        // The detail text takes the contact mail resource as its argument.
        assertEquals(string(R.string.msssa_secErrIntegridadErr, string(R.string.msssa_mail)), text(screen, R.id.extDetalles2));
    }

    @Test
    public void securityScreenShowsTheFirstFailingReasonForTheSignatureAndInstallerFlagGiven() throws Exception {
        // The signature and root are set once, and the extras alone then decide which reason comes
        // first.
        String signature = sign();
        root();
        Bundle extras = new Bundle();
        // No expected signature: the signature counts as failed whatever else holds.
        assertEquals(string(R.string.msssa_secErrIntegridad), text(security(extras), R.id.presentarProblemaSeguridad));
        // The right signature, installed from outside the store, rooted: the installer is told.
        extras.putString("msssa_firmaPaquete", signature);
        ActividadSeguridad screen = security(extras);
        // The signature matches and the installer check is on when no flag is given, so an install
        // from outside the store is reported before root.
        assertEquals(string(R.string.msssa_secErrInstalador), text(screen, R.id.presentarProblemaSeguridad));
        assertEquals(string(R.string.msssa_secErrInstaladorSi, string(R.string.msssa_mail)), text(screen, R.id.extDetalles1));
        assertEquals(string(R.string.msssa_secErrInstaladorNo, STORE), text(screen, R.id.extDetalles2));
        // The installer not to be checked: the root comes next.
        extras.putBoolean("msssa_flagComprobarInstalador", false);
        screen = security(extras);
        assertEquals(string(R.string.msssa_secErrRoot), text(screen, R.id.presentarProblemaSeguridad));
        // This text is built with String.format from a fixed store search address and the contact
        // mail.
        assertEquals(String.format(string(R.string.msssa_secErrRootNo), "https://play.google.com/store/search?q=root%20check&c=apps",
                string(R.string.msssa_mail)), text(screen, R.id.extDetalles1));
        assertEquals(string(R.string.msssa_secErrRootSi), text(screen, R.id.extDetalles2));
        // Installed from the store, the installer passes even when checked.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        extras.remove("msssa_flagComprobarInstalador");
        assertEquals(string(R.string.msssa_secErrRoot), text(security(extras), R.id.presentarProblemaSeguridad));
    }

    @Test
    public void signatureScreenShowsTheComputedSignatureAndOneLinePerCheck() throws Exception {
        String signature = sign();
        root();
        // The expected signature reaches this screen under its own extra key.
        Intent intent = new Intent(app, ActividadObtenerFirma.class).putExtra("msssa_firmaActividadObtenerDatos", signature);
        ActividadObtenerFirma screen = Robolectric.buildActivity(ActividadObtenerFirma.class, intent).setup().get();
        assertEquals(signature, text(screen, R.id.firmaExtraida));
        // One line per check in a fixed order. With the matching signature and the root package
        // present, the sign line reads true and the installer and root lines read false.
        assertEquals("Sign check: true\nInstaller check: false\nEmulator check: true\nDebug check: true\nIs root check: false",
                text(screen, R.id.otrosDatos));
        // Without the extra there is no expected signature, so the sign line reads false.
        screen = Robolectric.buildActivity(ActividadObtenerFirma.class).setup().get();
        assertTrue(text(screen, R.id.otrosDatos).startsWith("Sign check: false\n"));
    }

    /**
     * Both update dates are past. The update dialog's button (UpdateDialogListener) opens the app's
     * page in the store app, the web page when no store app is there, or the download address given.
     */
    @Test
    public void updateDatesArePastAndTheUpdateButtonOpensTheStorePage() throws Exception {
        // Both deadlines the app uses are already past; a far-future date shows that isDateExpired
        // can also return false.
        assertTrue(MediaUtils.isDateExpired(7, 4, 2022));
        assertTrue(MediaUtils.isDateExpired(16, 4, 2022));
        assertFalse(MediaUtils.isDateExpired(1, 1, 2999));
        Activity screen = Gallery.behindChecks(ActividadForzarActualizacion.class, new Intent());
        // A null download address means the store. With activity checks off by default, the market
        // intent is started even though nothing resolves it.
        new UpdateDialogListener(null, screen).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=es.telsarix.simplegallery"), shadowOf(app).getNextStartedActivity().getData());
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=es.telsarix.simplegallery");
        // A browser but no store app: the store's web page is opened.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, https);
        // From here on, starting an intent that no activity resolves fails, so the market intent
        // is refused and the listener falls back to the web page that the browser filter answers.
        shadowOf(app).checkActivities(true);
        new UpdateDialogListener(null, screen).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());
        Uri download = Uri.parse("https://example.com/simplegallery.apk");
        // A given download address is opened as it is; the https browser filter resolves it.
        new UpdateDialogListener(download, screen).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(download, shadowOf(app).getNextStartedActivity().getData());
    }
}
