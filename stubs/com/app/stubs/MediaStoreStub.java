/*
 * Stand-in for the device's media store (the provider of authority "media" that MediaStore's URIs
 * reach), which Robolectric does not have. Tests and the start example register it and put their
 * own rows in; it holds no rows of its own.
 */
package com.app.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The files of external storage in one SQLite table. Answers queries on
 * content://media/external/file; takes inserts there (media_type given) or into
 * external/images/media (media_type 1) and external/video/media (media_type 3); deletes by an
 * item URI, and opens the file of one, which reach only a row of its own kind.
 */
public class MediaStoreStub extends ContentProvider {
    // IMAGES and VIDEOS are also the media_type values of their kinds.
    private static final int FILES = 0, IMAGES = 1, VIDEOS = 3, IMAGE_ID = 11, VIDEO_ID = 13;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/file", FILES);
        MATCHER.addURI("media", "external/images/media", IMAGES);
        MATCHER.addURI("media", "external/video/media", VIDEOS);
        MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
        MATCHER.addURI("media", "external/video/media/#", VIDEO_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No name: the database lives in memory as long as this provider.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " media_type INTEGER, duration INTEGER, _size INTEGER, date_added INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the files URI answers queries here, while the real media store also answers
        // external/images/media and external/video/media.
        if (MATCHER.match(uri) != FILES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return helper.getReadableDatabase().query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != FILES && match != IMAGES && match != VIDEOS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (match != FILES) {
            row.put("media_type", match);
        }
        long id = helper.getWritableDatabase().insert("files", null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != IMAGE_ID && match != VIDEO_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return helper.getWritableDatabase().delete("files", "_id=? AND media_type=?",
                new String[]{uri.getLastPathSegment(), String.valueOf(match == IMAGE_ID ? IMAGES : VIDEOS)});
    }

    /*Hands a reader the item's file, as the device's media store does*/
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        if (match != IMAGE_ID && match != VIDEO_ID) {
            throw new FileNotFoundException("Unknown URI " + uri);
        }
        try (Cursor cursor = helper.getReadableDatabase().query("files", new String[]{"_data"},
                "_id=? AND media_type=?",
                new String[]{uri.getLastPathSegment(), String.valueOf(match == IMAGE_ID ? IMAGES : VIDEOS)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No row for " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the real media store gives a MIME type for its URIs.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The real media store updates rows; this one throws.
        throw new UnsupportedOperationException("Not kept by this stand-in");
    }
}
