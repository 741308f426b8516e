/*
 * Host stand-in, test side only: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16
 * class in its method signatures, and the SDK 35 android-all jar lacks it, so WallpaperManager could
 * not even be loaded. Only the name is needed; SDK 35 code never builds one.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
