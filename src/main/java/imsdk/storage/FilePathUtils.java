package imsdk.storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class FilePathUtils {

    private FilePathUtils() {
    }

    /**
     * Returns the file path in the _data column of the first row the query matches, or null when
     * nothing matches or the provider has no such column.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = { MediaStore.MediaColumns.DATA };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    // Only the first matching row is read; any further rows are ignored.
                    return cursor.getString(index);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closed on every path, including the return from inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }
}
