/*
 * One configured storage root: a tree uri and an index, built either from a uri or from text of
 * the form index;;uri.
 */
package app.storage2;

import android.net.Uri;

public class StorageRoot {

    public Uri uri;
    public int index = 0;

    public StorageRoot(String value) {

        Uri u = null;

        // "3;;uri" gives index 3; text that does not split into exactly two parts leaves uri null
        // and index 0, and a non-numeric index throws NumberFormatException.
        String[] data = value.split(";;");
        if (data != null && data.length == 2) {
            index = Integer.valueOf(data[0]);
            u = Uri.parse(data[1]);
        }

        uri = u;
    }

    public StorageRoot(Uri u) {
        uri = u;
    }

    /**
     * Clamps to 0..999: -5 becomes 0, 1500 becomes 999.
     */
    public void setIndex(int i) {
        if (i < 0)
            i = 0;
        index = (i > 999) ? 999 : i;
    }
}
