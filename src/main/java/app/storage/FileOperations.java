/*
 * Declares only a nested Callback contract through which storage operations report an overall
 * result with a URI list, plus per-element delete, copy/move and create outcomes.
 */
package app.storage;

import android.net.Uri;

import app.transfer.OperationResult;

import java.util.List;

public interface FileOperations {
    interface Callback {
        void onResult(final OperationResult result, final List<Uri> m);
        void onDeleted(final boolean finishedOk, final long id, final Uri uri);
        void onCopiedOrMoved(final boolean finishedOk, long sourceId, long objectiveId, Uri sourceURI, Uri objectiveURI);
        void onCreated(final boolean finishedOk, long id, Uri uri);
    }
}
