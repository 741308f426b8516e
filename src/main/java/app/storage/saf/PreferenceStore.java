/*
 * Caches one SharedPreferences file and an optional editor: openPreferences reloads the file only
 * when the name changes, which drops any old editor, and creates an editor on request if none is
 * held.
 */
package app.storage.saf;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public String name;

    public final void openPreferences(Context ctx, String name, boolean editor) {

        if (this.name == null || !this.name.equals(name)) {

            // MODE_PRIVATE limits the file to this app; the application context keeps the store
            // from holding an activity.
            prefs = ctx.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            this.editor = null;
        }
        if (editor && this.editor == null)
            this.editor = prefs.edit();
        this.name = name;
    }

}
