// Stand-in for the device's media store (content://media), which the host lacks: a content provider holding one
// picture (the gallery a user picks from; it answers mime_type and orientation) and one track (the music library
// MusicActivity lists; data, title, artist). installPicture / installTrack register them with Robolectric.
package com.brividex.mechikaboola.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import static org.robolectric.Shadows.shadowOf;

public class MediaProvider extends ContentProvider {
    private static String[] sTrack;

    /** The gallery uri of the picture. */
    public static final Uri PICTURE = Uri.parse("content://media/external/images/media/1");

    /** Makes the picture file the gallery's one picture (its bytes are read afresh on each open). */
    public static void installPicture(File picture) {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(PICTURE, () -> {
            try {
                return new FileInputStream(picture);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Makes the file the music library's one track. */
    public static void installTrack(String path, String title, String artist) {
        sTrack = new String[] {path, title, artist};
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, its arguments and the sort order are ignored, and one row comes back for any
        // uri, unlike the media store; picture columns other than mime_type read 0, so orientation
        // is 0.
        MatrixCursor c = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        boolean audio = uri.getPath().contains("/audio/");
        for (int i = 0; i < row.length; i++) {
            String col = projection[i];
            row[i] = audio ? (col.equals(MediaStore.Audio.Media.DATA) ? sTrack[0] : col.equals(MediaStore.Audio.AudioColumns.TITLE) ? sTrack[1]
                    : col.equals(MediaStore.Audio.AudioColumns.ARTIST) ? sTrack[2] : null)
                    : col.equals(MediaStore.Images.ImageColumns.MIME_TYPE) ? "image/png" : 0;
        }
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().contains("/audio/") ? "audio/mpeg" : "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored: insert gives null and delete and update give 0, while the media store
        // changes its rows.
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
