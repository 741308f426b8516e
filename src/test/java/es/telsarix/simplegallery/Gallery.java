/*
 * Builds shared test fixtures under a temporary root. It writes real image and video files with
 * chosen modification times, installs a two-album layout as the primary storage, and grants the
 * storage and wallpaper permissions. Other helpers start an activity, touch a list child and wait
 * on the main looper. Callers write files first, then install the storage and grant permissions,
 * then start screens with behindChecks. Background results only become visible after touch or
 * settle idles the main looper.
 */
package es.telsarix.simplegallery;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.robolectric.PrimaryStorage;

/** Test helpers: real media files in the folder standing for the primary storage, and activities started behind the start checks. */
final class Gallery {

    private Gallery() {
    }

    /** A real image file (jpg or png by its extension) of the given size, modified at the given second. */
    static File image(File root, String path, int width, int height, long modifiedSeconds) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff2040);
        ImageIO.write(image, path.endsWith(".png") ? "png" : "jpg", file);
        // setLastModified takes milliseconds, so 1_600_000_000 seconds becomes 1_600_000_000_000
        // ms; the product is a long, so it cannot overflow an int.
        file.setLastModified(modifiedSeconds * 1000);
        return file;
    }

    /** An MP4 file holding just its file type box. */
    static File video(File root, String path, long modifiedSeconds) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
        }
        file.setLastModified(modifiedSeconds * 1000);
        return file;
    }

    /** Album Camera (a.jpg, v.mp4, b.png: b.png newest) and the newer album Viaje (c.jpg); the storage installed over them, permissions granted. */
    static PrimaryStorage twoAlbums(File root) throws IOException {
        // These times give Camera the newest-first order b.png, v.mp4, a.jpg (100, 50 and 0
        // seconds past the first), which the tests' indices 0, 1 and 2 rely on; c.jpg is
        // 100,000,000 seconds newer than all three.
        image(root, "DCIM/Camera/a.jpg", 40, 30, 1_600_000_000L);
        image(root, "DCIM/Camera/b.png", 20, 10, 1_600_000_100L);
        video(root, "DCIM/Camera/v.mp4", 1_600_000_050L);
        image(root, "Pictures/Viaje/c.jpg", 8, 6, 1_700_000_000L);
        PrimaryStorage storage = PrimaryStorage.install(root);
        grantStoragePermissions();
        return storage;
    }

    static void grantStoragePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER);
    }

    /** Starts the activity as one opened on top of the task root, so the start checks do not redirect it. */
    static <T extends Activity> T behindChecks(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Set on the created but not yet started instance, before setup() runs onCreate, so the
        // start checks never see this activity as the task root.
        shadowOf(controller.get()).setIsTaskRoot(false);
        return controller.setup().get();
    }

    /** A tap on the list's child as a finger gives it; a long press holds it past the long-press timeout. */
    static void touch(RecyclerView list, View child, boolean longPress) {
        // A child's left and top are in the list's own coordinates, the space its
        // dispatchTouchEvent reads, so this is the child's centre.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Moving the clock 100 ms past the timeout lets the pending long-press callback run
            // while the finger is still down.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        // Read after the hold so the up event's time covers it, while down keeps the gesture's
        // start time.
        long up = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click or long-click work that the up event posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting background loaders and tasks finish, until the condition holds (at most 10 s). */
    static boolean settle(BooleanSupplier condition) {
        // 500 rounds with a 20 ms sleep bound the wait to about 10 s of real time. The condition
        // is checked only after an idle, so queued work runs even when it already holds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The real sleep gives background threads time to post results that the next idle
                // will run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller and gives up with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
