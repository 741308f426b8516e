/*
 * Holds the file Uri a fragment works on and a flag for whether it was updated, filled in onCreate
 * from saved state when possible, otherwise from the fragment arguments.
 */
package app.gallery.fragment;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A base class containing properties for a {@link Uri} file.
 */
public abstract class FileUriFragment extends Fragment {

    public Uri fileUri;
    public boolean uriUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args;
        // Saved state is used only when both keys are present; otherwise the Uri comes from the
        // arguments and uriUpdated stays false.
        if(savedInstanceState != null &&
                savedInstanceState.containsKey("uriFichero") &&
                savedInstanceState.containsKey("flagUriActualizada")) {
            fileUri = savedInstanceState.getParcelable("uriFichero");
            uriUpdated = savedInstanceState.getBoolean("flagUriActualizada", false);


        } else if((args = getArguments()) != null) {
            fileUri = args.getParcelable("uriFichero");

        }
    }
}
