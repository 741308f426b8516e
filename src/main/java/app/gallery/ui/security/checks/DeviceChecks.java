/*
 * Stateless static probes, each answering one yes or no question about the running install or the
 * device. None acts on its result, so callers decide what a failed check means. The signing
 * certificate is reduced to a Base64 SHA-256 string so that it can be compared with a stored
 * expected value as plain text.
 */
package app.gallery.ui.security.checks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;

import com.scottyab.rootbeer.RootBeer;

import java.security.MessageDigest;

/**
 * Integrity checks of the installation and the device: signing certificate, installer, emulator,
 * debugging and root.
 */
public class DeviceChecks {

    /**
     * Base64 (no line breaks) of the SHA-256 digest of the app's signing certificate, or null when
     * it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getSignature(Context context) {
        try {
            // GET_SIGNATURES is deprecated but still returns the signing certificates. Only the
            // first is hashed, so with several certificates just that one decides the result.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signature = packageInfo.signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // NO_WRAP keeps the text on one line. A 32-byte SHA-256 digest always encodes to 44
            // characters, ending in a single '=' pad.
            return Base64.encodeToString(md.digest(signature.toByteArray()), Base64.NO_WRAP);
        } catch (Exception e) {
        }
        // Reached after any exception above, such as a missing package or an empty signatures
        // array.
        return null;
    }

    /**
     * True when the app's signature equals the expected one. A null expected value never matches.
     */
    public static boolean checkSignature(Context context, String expected) {
        String signature = getSignature(context);
        // Testing expected first means that a null expected value fails even when getSignature
        // also returned null, instead of two nulls counting as a match.
        return expected != null && expected.equals(signature);
    }

    /**
     * True when the app was installed from the Play Store (installer com.android.vending).
     */
    @SuppressWarnings("deprecation")
    public static boolean checkInstaller(Context context) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // The constant goes on the left, so a null installer name yields false instead of
            // throwing.
            return "com.android.vending".equals(installer);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the build properties are those of an emulator.
     */
    public static boolean isEmulator() {
        // Any one heuristic is enough, except that the generic brand and device prefixes count
        // only when both are present.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * True when the app is built as debuggable.
     */
    public static boolean isDebuggable(Context context) {
        // Reads the debuggable flag of the installed build, so it does not show whether a debugger
        // is present.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True when a debugger is attached or awaited.
     */
    public static boolean isDebuggerAttached() {
        // waitingForDebugger covers the window in which the app was started to wait for a debugger
        // that has not attached yet.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    /**
     * True when RootBeer finds signs of root on the device.
     */
    public static boolean isRooted(Context context) {
        // A new RootBeer is built on every call, so each call reruns its checks.
        return new RootBeer(context).isRooted();
    }
}
