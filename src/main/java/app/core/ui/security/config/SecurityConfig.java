package app.core.ui.security.config;

/**
 * Marker for the security configuration shared by the app (see {@link SecurityConfigFactory}).
 */
public interface SecurityConfig {
}
