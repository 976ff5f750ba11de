// Stand-in for the device's media store (content://media, the gallery a user picks a picture from), which the
// host lacks: a content provider that serves one picture file, answering the columns the app queries
// (mime_type, orientation); install(file) registers it and the picture's bytes with Robolectric.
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

public class GalleryProvider extends ContentProvider {

    /** The gallery uri of the picture. */
    public static final Uri PICTURE = Uri.parse("content://media/external/images/media/1");

    /** Makes the picture file the gallery's one picture (its bytes are read afresh on each open). */
    public static void install(File picture) {
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(PICTURE, () -> {
            try {
                return new FileInputStream(picture);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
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
            row[i] = projection[i].equals(MediaStore.Images.ImageColumns.MIME_TYPE) ? "image/png" : 0;
        }
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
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
