/*
 * A single shared instance mirrors three counters kept in one private preferences file. initialize
 * copies the stored values into the fields, and save writes chosen values back. save never updates
 * the fields, so a caller that changes a counter must set both itself.
 */
package app.gallery.ui.rating;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * State of the prompt asking to rate or share the app, kept in SharedPreferences across launches:
 * launches since the last prompt, stage (number of times the user said yes) and number of
 * dismissals.
 */
public class RatingPrompt {
    public static final RatingPrompt instance = new RatingPrompt();

    public boolean initialized = false;
    public int launchCount = 0;
    public int stage = 0;
    public int dismissCount = 0;

    /**
     * Loads the stored values (0 when not stored yet). Returns false when they cannot be read.
     */
    public boolean initialize(Context context) {
        try {
            // initialize and save must use the same file name and keys. A mismatch would read
            // every counter back as 0.
            SharedPreferences prefs = context.getSharedPreferences("puntuarCompartir", Context.MODE_PRIVATE);
            launchCount = prefs.getInt("launchCount", 0);
            stage = prefs.getInt("stage", 0);
            dismissCount = prefs.getInt("dismissCount", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the given values; a value of -1 leaves the stored one as it is.
     */
    public void save(Context context, int launchCount, int stage, int dismissCount) {
        SharedPreferences.Editor editor = context.getSharedPreferences("puntuarCompartir", Context.MODE_PRIVATE).edit();
        // Because -1 means "leave as is", a counter can never be stored as -1. For example,
        // save(ctx, 0, -1, -1) resets launchCount and leaves stage and dismissCount untouched.
        if (launchCount != -1) {
            editor.putInt("launchCount", launchCount);
        }
        if (stage != -1) {
            editor.putInt("stage", stage);
        }
        if (dismissCount != -1) {
            editor.putInt("dismissCount", dismissCount);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read straight after sees the new values.
        editor.apply();
    }
}
