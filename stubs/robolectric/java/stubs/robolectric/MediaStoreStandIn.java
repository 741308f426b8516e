/*
 * Host stand-in, test side only: Android's media provider (authority "media") under Robolectric,
 * over the folder that stands for the device's primary storage (PrimaryStorage). Its rows are the
 * image and video files under the folder, brought in line with the folder before every operation
 * (ids stay stable). Each query runs as written (projection, selection, GROUP BY, sort order) in
 * SQLite over an in-memory table of those rows. It opens, inserts, updates (is_pending) and
 * deletes files, notifies changes, and answers MediaStore.getDocumentUri / getMediaUri as Android
 * does.
 */
package stubs.robolectric;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MediaStoreStandIn extends ContentProvider {
    private static final String TABLE = "files";
    private static final String[] VOLUMES = { MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY };
    /** Where an insert without relative_path puts images and videos, as Android does. */
    private static final String PICTURES = "Pictures/";
    private static final String MOVIES = "Movies/";

    /**
     * Only these columns exist. A projection, selection or sort order that names another
     * MediaStore column, such as date_taken or is_trashed, fails in SQLite here, whereas Android's
     * provider accepts those columns.
     */
    private static final String CREATE = "CREATE TABLE " + TABLE + " ("
            + "_id INTEGER PRIMARY KEY, _data TEXT UNIQUE NOT NULL, "
            + "_display_name TEXT, title TEXT, media_type INTEGER, mime_type TEXT, "
            + "_size INTEGER, width INTEGER, height INTEGER, duration INTEGER, orientation INTEGER, "
            + "date_added INTEGER, date_modified INTEGER, relative_path TEXT, bucket_id INTEGER, "
            + "bucket_display_name TEXT, volume_name TEXT, is_pending INTEGER NOT NULL DEFAULT 0)";
    /** Android's thumbnails tables (images: image_id, video: video_id); no thumbnails are stored here. */
    private static final String THUMBNAILS = "thumbnails";
    private static final String CREATE_THUMBNAILS = "CREATE TABLE " + THUMBNAILS + " ("
            + "_id INTEGER PRIMARY KEY, _data TEXT, %s INTEGER, kind INTEGER, width INTEGER, height INTEGER)";

    private final PrimaryStorage storage;
    /** The rows by _id; ids are never reused. */
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    public MediaStoreStandIn(PrimaryStorage storage) {
        this.storage = storage;
    }

    @Override
    public boolean onCreate() {
        rescan(false);
        return true;
    }

    /** The rows as an SQLite table, for one statement; the caller closes it. */
    private SQLiteDatabase table() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(CREATE);
        db.beginTransaction();
        try {
            for (ContentValues row : rows.values()) {
                db.insertOrThrow(TABLE, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return db;
    }

    /** Ids of the rows a WHERE clause selects. */
    private List<Long> ids(String where, String[] whereArgs) {
        List<Long> ids = new ArrayList<>();
        SQLiteDatabase db = table();
        try (Cursor c = db.query(TABLE, new String[]{ "_id" }, where, whereArgs, null, null, "_id")) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        } finally {
            db.close();
        }
        return ids;
    }

    // ---- uris ----

    /** What a media uri addresses: the rows of one media type (0 = all), maybe one row. */
    private static final class Target {
        int mediaType;
        long id = -1;
        boolean empty;
        /** For a thumbnails table, the column naming its item. */
        String thumbnailsOf;
    }

    private static Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority()) || s.isEmpty()) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Target t = new Target();
        String volume = s.get(0);
        if (MediaStore.VOLUME_INTERNAL.equals(volume)) {
            t.empty = true; // the system's own media: none here
        } else if (!MediaStore.VOLUME_EXTERNAL.equals(volume) && !MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(volume)) {
            throw new IllegalArgumentException("Volume " + volume + " not found");
        }
        int idIndex;
        if (s.size() >= 2 && s.get(1).equals("file")) {
            idIndex = 2;
        } else if (s.size() >= 3 && s.get(1).equals("images") && s.get(2).equals("media")) {
            t.mediaType = FileColumns.MEDIA_TYPE_IMAGE;
            idIndex = 3;
        } else if (s.size() >= 3 && s.get(1).equals("video") && s.get(2).equals("media")) {
            t.mediaType = FileColumns.MEDIA_TYPE_VIDEO;
            idIndex = 3;
        } else if (s.size() >= 3 && (s.get(1).equals("images") || s.get(1).equals("video")) && s.get(2).equals("thumbnails")) {
            t.thumbnailsOf = s.get(1).equals("images") ? "image_id" : "video_id";
            t.empty = true; // no thumbnails kept: queries answer no rows, and nothing else reaches a file
            idIndex = 3;
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (s.size() == idIndex + 1) {
            try {
                t.id = Long.parseLong(s.get(idIndex));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } else if (s.size() > idIndex + 1) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return t;
    }

    /** The WHERE part the uri itself adds, with its arguments first. */
    private static String targetWhere(Target t, List<String> args) {
        List<String> parts = new ArrayList<>();
        if (t.empty) {
            parts.add("0");
        }
        if (t.mediaType != 0) {
            parts.add("media_type=?");
            args.add(String.valueOf(t.mediaType));
        }
        if (t.id != -1) {
            parts.add("_id=?");
            args.add(String.valueOf(t.id));
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    /** As SQLiteQueryBuilder does: each part in parentheses, joined by AND. */
    private static String where(String own, String selection) {
        boolean hasSelection = selection != null && !selection.isEmpty();
        if (own == null) {
            return hasSelection ? "(" + selection + ")" : null;
        }
        return hasSelection ? "(" + own + ") AND (" + selection + ")" : own;
    }

    private static String[] args(List<String> own, String[] selectionArgs) {
        if (selectionArgs != null) {
            for (String a : selectionArgs) own.add(a);
        }
        return own.toArray(new String[0]);
    }

    // ---- query ----

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return select(uri, projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        if (queryArgs == null) {
            queryArgs = Bundle.EMPTY;
        }
        String limit = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_LIMIT);
        if (limit == null && queryArgs.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            limit = queryArgs.getInt(ContentResolver.QUERY_ARG_LIMIT)
                    + (queryArgs.containsKey(ContentResolver.QUERY_ARG_OFFSET)
                    ? " OFFSET " + queryArgs.getInt(ContentResolver.QUERY_ARG_OFFSET) : "");
        }
        // Only the SQL-style arguments, limit and offset are read. Arguments such as
        // QUERY_ARG_MATCH_PENDING and QUERY_ARG_MATCH_TRASHED are ignored here, whereas Android's
        // provider uses them to decide whether pending or trashed items match. Here pending rows
        // come back like any other row unless the selection names is_pending.
        return select(uri, projection,
                queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                queryArgs.getString(ContentResolver.QUERY_ARG_SQL_GROUP_BY),
                queryArgs.getString(ContentResolver.QUERY_ARG_SQL_HAVING),
                queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                limit);
    }

    private synchronized Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder, String limit) {
        Target t = target(uri);
        rescan(true);
        List<String> args = new ArrayList<>();
        String sql = SQLiteQueryBuilder.buildQueryString(false, t.thumbnailsOf == null ? TABLE : THUMBNAILS, projection,
                where(targetWhere(t, args), selection), groupBy, having, sortOrder, limit);
        MatrixCursor result;
        SQLiteDatabase db = table();
        if (t.thumbnailsOf != null) {
            db.execSQL(String.format(CREATE_THUMBNAILS, t.thumbnailsOf));
        }
        try (Cursor c = db.rawQuery(sql, args(args, selectionArgs))) {
            result = new MatrixCursor(c.getColumnNames(), c.getCount());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = c.getDouble(i); break;
                        case Cursor.FIELD_TYPE_STRING: row[i] = c.getString(i); break;
                        case Cursor.FIELD_TYPE_BLOB: row[i] = c.getBlob(i); break;
                        default: row[i] = null;
                    }
                }
                result.addRow(row);
            }
        } finally {
            db.close();
        }
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public synchronized String getType(Uri uri) {
        Target t = target(uri);
        if (t.id == -1) {
            return t.mediaType == FileColumns.MEDIA_TYPE_IMAGE ? "vnd.android.cursor.dir/image"
                    : t.mediaType == FileColumns.MEDIA_TYPE_VIDEO ? "vnd.android.cursor.dir/video" : null;
        }
        ContentValues row = row(t);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    // ---- insert / update / delete ----

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t.id != -1 || t.empty) {
            throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        rescan(true);
        values = values == null ? new ContentValues() : values;
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null || name.isEmpty()) {
            name = String.valueOf(System.currentTimeMillis());
        }
        name = name.replace('/', '_');
        String mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        if (mimeType == null) {
            mimeType = PrimaryStorage.mimeType(name);
        } else if (!mimeType.equals(PrimaryStorage.mimeType(name)) && PrimaryStorage.extension(mimeType) != null) {
            name = name + "." + PrimaryStorage.extension(mimeType);
        }
        int mediaType = mediaType(mimeType);
        if (mediaType == 0 || (t.mediaType != 0 && t.mediaType != mediaType)) {
            throw new IllegalArgumentException("MIME type " + mimeType + " cannot be inserted into " + uri);
        }
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relative == null || relative.isEmpty()) {
            relative = mediaType == FileColumns.MEDIA_TYPE_IMAGE ? PICTURES : MOVIES;
        }
        File dir = storage.file(relative.equals("/") ? "" : relative);
        File file = PrimaryStorage.uniqueFile(dir, name);
        try {
            if ((!dir.isDirectory() && !dir.mkdirs()) || !file.createNewFile()) {
                throw new IllegalStateException("Failed to create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + file, e);
        }
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        long id = add(file, pending != null && pending != 0 ? 1 : 0);
        notifyRow(id, mediaType);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        rescan(true);
        Integer pending = values == null ? null : values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        List<String> args = new ArrayList<>();
        List<Long> ids = ids(where(targetWhere(t, args), selection), args(args, selectionArgs));
        for (long id : ids) {
            ContentValues row = rows.get(id);
            // Only is_pending is applied. Any other column in values, such as a new display name
            // or relative path, is ignored, so the file is neither renamed nor moved, whereas
            // Android's provider applies such updates to the item and its file. Every selected row
            // is still counted and notified.
            if (pending != null) {
                row.put(MediaStore.MediaColumns.IS_PENDING, pending != 0 ? 1 : 0);
            }
            notifyRow(id, row.getAsInteger(FileColumns.MEDIA_TYPE));
        }
        return ids.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        rescan(true);
        List<String> args = new ArrayList<>();
        int count = 0;
        for (long id : ids(where(targetWhere(t, args), selection), args(args, selectionArgs))) {
            File file = new File(rows.get(id).getAsString(MediaStore.MediaColumns.DATA));
            if (file.exists() && !file.delete()) {
                continue;
            }
            notifyRow(id, rows.remove(id).getAsInteger(FileColumns.MEDIA_TYPE));
            count++;
        }
        return count;
    }

    // ---- files ----

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        synchronized (this) {
            Target t = target(uri);
            if (t.id == -1) {
                throw new FileNotFoundException("No file for " + uri);
            }
            rescan(true);
            ContentValues row = row(t);
            if (row == null) {
                throw new FileNotFoundException("No item at " + uri);
            }
            file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        }
        // No caller, permission or ownership check is made here, so any row opens in any mode,
        // whereas Android's provider restricts writes to items of other apps.
        return open(file, mode, this);
    }

    /** Opens a file; after a write is closed the media table is brought in line with the folder. */
    static ParcelFileDescriptor open(File file, String mode, MediaStoreStandIn media) throws FileNotFoundException {
        int flags = ParcelFileDescriptor.parseMode(mode);
        if ((flags & ParcelFileDescriptor.MODE_WRITE_ONLY) == 0 && (flags & ParcelFileDescriptor.MODE_READ_WRITE) == 0) {
            return ParcelFileDescriptor.open(file, flags);
        }
        try {
            return ParcelFileDescriptor.open(file, flags, new Handler(Looper.getMainLooper()),
                    e -> { if (media != null) media.rescanNow(); });
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    // ---- MediaStore.getDocumentUri / getMediaUri ----

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("get_document_uri".equals(method)) {
            Uri mediaUri = extras.getParcelable("uri", Uri.class);
            List<UriPermission> permissions = extras.getParcelableArrayList("uriPermissions", UriPermission.class);
            File file;
            synchronized (this) {
                rescan(true);
                ContentValues row = row(target(mediaUri));
                if (row == null) {
                    throw new IllegalArgumentException(new FileNotFoundException("No item at " + mediaUri));
                }
                file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            }
            String documentId = storage.documentId(file);
            // As the external storage provider answers it: the document under a tree the app holds.
            for (UriPermission permission : permissions) {
                Uri granted = permission.getUri();
                if (!PrimaryStorage.DOCUMENTS_AUTHORITY.equals(granted.getAuthority())) {
                    continue;
                }
                Uri documentUri = null;
                if (DocumentsContract.isTreeUri(granted)) {
                    File tree = storage.fileForDocumentId(DocumentsContract.getTreeDocumentId(granted));
                    if (tree != null && PrimaryStorage.contains(tree, file)) {
                        documentUri = DocumentsContract.buildDocumentUriUsingTree(granted, documentId);
                    }
                } else if (documentId.equals(DocumentsContract.getDocumentId(granted))) {
                    documentUri = granted;
                }
                if (documentUri != null) {
                    Bundle out = new Bundle();
                    out.putParcelable("uri", documentUri);
                    return out;
                }
            }
            throw new SecurityException("The app is not given any access to the document under path "
                    + file + " with permissions granted in " + permissions);
        }
        if ("get_media_uri".equals(method)) {
            // Android first checks the caller may read the document; Robolectric keeps no
            // transient grants, so every document the app presents counts as readable here, as
            // the documents stand-in serves it.
            Uri documentUri = extras.getParcelable("uri", Uri.class);
            if (!PrimaryStorage.DOCUMENTS_AUTHORITY.equals(documentUri.getAuthority())) {
                throw new IllegalArgumentException("Provider for this Uri is not supported.");
            }
            File file = storage.fileForDocumentId(DocumentsContract.getDocumentId(documentUri));
            long id = -1;
            if (file != null) {
                synchronized (this) {
                    rescan(true);
                    for (ContentValues row : rows.values()) {
                        if (file.getAbsolutePath().equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
                            id = row.getAsLong(MediaStore.MediaColumns._ID);
                        }
                    }
                }
            }
            if (id == -1) {
                throw new SecurityException("No item at " + file);
            }
            Bundle out = new Bundle();
            out.putParcelable("uri", MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, id));
            return out;
        }
        return super.call(method, arg, extras);
    }

    // ---- the table and the folder ----

    /** The one row an item uri names, or null. */
    private ContentValues row(Target t) {
        ContentValues row = t.id == -1 || t.empty ? null : rows.get(t.id);
        if (row == null || (t.mediaType != 0 && t.mediaType != row.getAsInteger(FileColumns.MEDIA_TYPE))) {
            return null;
        }
        return row;
    }

    /** A new row for a file. */
    private long add(File file, int pending) {
        long id = nextId++;
        ContentValues row = describe(file);
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.IS_PENDING, pending);
        rows.put(id, row);
        return id;
    }

    /** Brings the table in line with the folder now, notifying what changed. */
    public synchronized void rescanNow() {
        rescan(true);
    }

    /**
     * Adds rows for new image and video files, refreshes rows whose file changed (size or time),
     * drops rows whose file is gone. Row ids and is_pending stay.
     */
    private void rescan(boolean notify) {
        Map<String, Long> known = new HashMap<>();
        for (ContentValues row : rows.values()) {
            known.put(row.getAsString(MediaStore.MediaColumns.DATA), row.getAsLong(MediaStore.MediaColumns._ID));
        }
        List<Long> changed = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        List<File> files = new ArrayList<>();
        collect(storage.folder, files);
        for (File file : files) {
            Long id = known.remove(file.getAbsolutePath());
            if (id == null) {
                id = add(file, 0);
            } else {
                ContentValues row = rows.get(id);
                if (row.getAsLong(MediaStore.MediaColumns.SIZE) == file.length()
                        && row.getAsLong(MediaStore.MediaColumns.DATE_MODIFIED) == file.lastModified() / 1000) {
                    continue;
                }
                ContentValues fresh = describe(file);
                fresh.remove(MediaStore.MediaColumns.DATE_ADDED);
                row.putAll(fresh);
            }
            changed.add(id);
            types.add(rows.get(id).getAsInteger(FileColumns.MEDIA_TYPE));
        }
        for (long gone : known.values()) {
            changed.add(gone);
            types.add(rows.remove(gone).getAsInteger(FileColumns.MEDIA_TYPE));
        }
        if (notify) {
            for (int i = 0; i < changed.size(); i++) notifyRow(changed.get(i), types.get(i));
        }
    }

    /** Image and video files under dir, skipping hidden entries and folders with .nomedia. */
    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, out);
            } else if (mediaType(PrimaryStorage.mimeType(child.getName())) != 0) {
                out.add(child);
            }
        }
    }

    private static int mediaType(String mimeType) {
        if (mimeType == null) return 0;
        if (mimeType.startsWith("image/")) return FileColumns.MEDIA_TYPE_IMAGE;
        if (mimeType.startsWith("video/")) return FileColumns.MEDIA_TYPE_VIDEO;
        return 0;
    }

    /** The row MediaStore keeps for a file, its metadata read from the file itself. */
    private ContentValues describe(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = PrimaryStorage.mimeType(name);
        int mediaType = mediaType(mimeType);
        File parent = file.getParentFile();
        String relative = storage.relativePath(parent);

        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        v.put(FileColumns.MEDIA_TYPE, mediaType);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, relative.isEmpty() ? "/" : relative + "/");
        v.put(MediaStore.MediaColumns.BUCKET_ID, parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        v.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent.getName());
        v.put(MediaStore.MediaColumns.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL_PRIMARY);

        int width = 0, height = 0, orientation = 0;
        long duration = 0;
        if (mediaType == FileColumns.MEDIA_TYPE_IMAGE && file.length() > 0) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                width = Math.max(bounds.outWidth, 0);
                height = Math.max(bounds.outHeight, 0);
            } catch (RuntimeException e) {
                // not decodable: no size
            }
            try {
                switch (new ExifInterface(file.getAbsolutePath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: orientation = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: orientation = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: orientation = 270; break;
                    default: orientation = 0;
                }
            } catch (IOException | RuntimeException e) {
                // no EXIF
            }
        } else if (mediaType == FileColumns.MEDIA_TYPE_VIDEO && file.length() > 0) {
            // Robolectric's MediaMetadataRetriever answers nothing: the MP4 headers are read instead.
            try {
                Metadata metadata = ImageMetadataReader.readMetadata(file);
                Mp4VideoDirectory video = metadata.getFirstDirectoryOfType(Mp4VideoDirectory.class);
                Mp4Directory movie = metadata.getFirstDirectoryOfType(Mp4Directory.class);
                if (video != null && video.containsTag(Mp4VideoDirectory.TAG_WIDTH)) {
                    width = video.getInt(Mp4VideoDirectory.TAG_WIDTH);
                    height = video.getInt(Mp4VideoDirectory.TAG_HEIGHT);
                }
                if (movie != null && movie.containsTag(Mp4Directory.TAG_DURATION)) {
                    orientation = movie.containsTag(Mp4Directory.TAG_ROTATION) ? (int) movie.getDouble(Mp4Directory.TAG_ROTATION) : 0;
                    long timeScale = movie.getLong(Mp4Directory.TAG_TIME_SCALE);
                    duration = timeScale <= 0 ? 0 : movie.getLong(Mp4Directory.TAG_DURATION) * 1000 / timeScale;
                }
            } catch (IOException | ImageProcessingException | MetadataException | RuntimeException e) {
                // not readable: no size
            }
        }
        v.put(MediaStore.MediaColumns.WIDTH, width);
        v.put(MediaStore.MediaColumns.HEIGHT, height);
        v.put(MediaStore.MediaColumns.ORIENTATION, orientation);
        v.put(MediaStore.MediaColumns.DURATION, duration);
        return v;
    }

    /** Notifies the row's uris in the files and typed collections of both volume names. */
    private void notifyRow(long id, int mediaType) {
        ContentResolver resolver = getContext().getContentResolver();
        for (String volume : VOLUMES) {
            resolver.notifyChange(MediaStore.Files.getContentUri(volume, id), null);
            if (mediaType == FileColumns.MEDIA_TYPE_IMAGE) {
                resolver.notifyChange(ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(volume), id), null);
            } else if (mediaType == FileColumns.MEDIA_TYPE_VIDEO) {
                resolver.notifyChange(ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(volume), id), null);
            }
        }
    }
}
