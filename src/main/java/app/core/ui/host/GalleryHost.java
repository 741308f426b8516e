/*
 * Gallery fragments hand a whole selection to the hosting activity as one map, and each operation
 * reports its outcome once through the single callback passed in.
 */
package app.core.ui.host;

import android.net.Uri;

import app.storage.FileOperations;

import java.util.Map;

/**
 * The activity that hosts the gallery fragments: it copies, moves and deletes the selected media
 * (uri to id) and reports the outcome through the callback.
 */
public interface GalleryHost {
    void copyElements(final Map<Uri, Long> map, final FileOperations.Callback callback);
    void moveElements(final Map<Uri, Long> map, final FileOperations.Callback callback);
    void deleteElements(final Map<Uri, Long> map, final FileOperations.Callback callback);
}
