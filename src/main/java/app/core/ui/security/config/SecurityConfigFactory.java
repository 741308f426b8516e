/*
 * One shared, mutable instance of the security settings. Its fields are public with defaults set
 * here, and callers set them directly. The updating flag is the only marker that values are being
 * changed.
 */
package app.core.ui.security.config;

import android.net.Uri;

import app.permissions.PermissionHolder;
import app.permissions.PermissionRequester;

/**
 * The security configuration shared by the whole app: the expected package signature, whether the
 * installer is checked, the trusted download address, and the permission manager.
 */
public class SecurityConfigFactory implements SecurityConfig {

    /**
     * Typed as the marker interface, so a caller must cast to SecurityConfigFactory to read or set
     * the fields.
     */
    public static final SecurityConfig instance = new SecurityConfigFactory();

    /**
     * True while the values are being set.
     */
    public boolean updating = false;
    public boolean signatureSet = false;
    public String packageSignature = null;
    public boolean checkInstaller = true;
    public Uri trustedDownloadDir = null;
    public PermissionHolder permissionManager = new PermissionRequester();
}
