/*
 * Static helpers for activity screens. One fills a TextView with a formatted value; the other
 * starts an activity with FLAG_ACTIVITY_CLEAR_TOP and may finish the caller.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class UiUtils {
    public static final int NONE = 0;

    /**
     * Puts val into formatString with String.format, so "%s photos" and "12" give "12 photos". A
     * missing view is skipped without error.
     */
    public static void setFormattedText(Activity parent, int id, String formatString, String val) {
        TextView tv = parent.findViewById(id);
        if (tv != null) {
            tv.setText(String.format(formatString, val));
        }
    }

    /**
     * Only a FragmentActivity context is finished after the start. Any exception, including a
     * failed start, kills the whole process.
     */
    public static void startActivityClearTop(Context context, Class<?> activityType, Bundle extras) {
        try {
            Intent i = new Intent(context, activityType);
            // With CLEAR_TOP, an existing instance of activityType in the task is brought forward
            // and the activities above it are closed.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (extras != null) {
                i.putExtras(extras);
            }
            context.startActivity(i);
            // Finishing after startActivity takes the caller off the back stack.
            if (context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) context;
                activity.finish();
            }
        } catch (Exception e) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
