/*
 * Reproduces the screen a real launch ends on. start() builds MainActivity with a launcher intent,
 * then repeatedly takes the last started intent, drops the rest of the queue and builds that
 * activity, until a build starts nothing more. show() can first point the device storage at a
 * folder named by a system property. It then prints the top screen's class, its title and its
 * visible texts by walking the view tree, and draws the decor view into a bitmap saved as a PNG.
 */
package es.telsarix.simplegallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.robolectric.PrimaryStorage;

/**
 * The start command (README): launches MainActivity as the launcher does, prints the screen that
 * ends up on top and its texts, and writes a PNG of it to target/screen.png.
 * Run with: bash build/test.sh -Dtest=StartScreen [-DprimaryStorage=folder standing for the device storage]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    /** Launches MainActivity as task root, then each screen left on top by the ones before; returns the top one. */
    static Activity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity top = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Each newly built screen may start others, so the loop ends only when a build leaves the
        // queue empty.
        for (Intent last = lastStarted(); last != null; last = lastStarted()) {
            // Robolectric needs the concrete activity class to build a screen, so the intent's
            // component is turned into that class.
            top = Robolectric.buildActivity(classOf(last), last).setup().get();
        }
        return top;
    }

    /** The screen started last (Robolectric hands the newest first); the older ones lie beneath it. */
    private static Intent lastStarted() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The older intents are dropped so that the next call sees only what the newly built
        // screen starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drained
        }
        return last;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent must name its component explicitly, because getComponent() is read
            // without a null check.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded stops the run, keeping the cause.
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // Only shown, non-empty TextViews are printed; every other group is walked depth-first in
        // child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void show() throws Exception {
        // Without the property, Robolectric's default storage is used.
        if (System.getProperty(PrimaryStorage.PROPERTY) != null) {
            PrimaryStorage.installFromProperty();
        }
        Activity screen = start();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen shown: " + screen.getClass().getName());
        System.out.println("Title: " + screen.getTitle());
        printTexts(root);
        // Each side is at least 1 because createBitmap rejects a zero size, which a decor view
        // that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // The native graphics mode set on the class is what makes this draw produce real pixels.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: target/screen.png");
    }
}
