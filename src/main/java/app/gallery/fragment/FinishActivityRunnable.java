/*
 * Closes the activity of a MediaGridFragment when run, trying a back press first, unless the
 * activity is gone or already finishing.
 */
package app.gallery.fragment;

import androidx.fragment.app.FragmentActivity;

public class FinishActivityRunnable implements Runnable {
    public final MediaGridFragment fragment;
    public FinishActivityRunnable(MediaGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity != null &&
                !activity.isFinishing()) {
            try {
                activity.onBackPressed();
            } catch (Exception e) {
                // Ignorado
            }
            // Runs even when the back press threw, so the activity still ends.
            activity.finish();
        }
    }
}
