// Stand-in for the device's media store audio table (the music library MusicActivity lists), which the host
// lacks: a content provider answering one track, the one install(path, title, artist) registers.
package com.brividex.mechikaboola.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

public class MusicLibraryProvider extends ContentProvider {
    private static String[] sTrack;

    public static void install(String path, String title, String artist) {
        sTrack = new String[] {path, title, artist};
        Robolectric.setupContentProvider(MusicLibraryProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < row.length; i++) {
            String col = projection[i];
            row[i] = col.equals(MediaStore.Audio.Media.DATA) ? sTrack[0] : col.equals(MediaStore.Audio.AudioColumns.TITLE) ? sTrack[1]
                    : col.equals(MediaStore.Audio.AudioColumns.ARTIST) ? sTrack[2] : null;
        }
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
