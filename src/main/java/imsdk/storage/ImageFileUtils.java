/*
 * Static image helpers. They start the system picker or camera activities, build timestamped
 * capture-file URIs, turn a content or file Uri into a filesystem path, and locate a GIF
 * directory. Every path hangs off a storage root that is resolved once and cached. That root is
 * external storage when it is mounted, and otherwise the app's files directory. The fallback reads
 * the context stored by setContext, so setContext must run before the first path is requested.
 */
package imsdk.storage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class ImageFileUtils {

    private static String dirSuffix = ".ik";

    /**
     * Cached for the life of the process and always ending in a separator. Later mount or unmount
     * changes do not alter it.
     */
    private static String storageRoot = null;
    private static String gifDir = null;

    private static ImageFileUtils instance = null;
    private static Context appContext = null;

    private String rootDir = null;

    /**
     * Lazily creates the single instance, whose rootDir is the storage root plus "im/".
     */
    private static ImageFileUtils getInstance() {
        if (instance == null) {
            instance = new ImageFileUtils();
        }

        return instance;
    }

    private ImageFileUtils() {
        this.rootDir = ImageFileUtils.getStorageRoot() + "im/";
    }

    private String getRootDir() {
        return rootDir;
    }

    /**
     * The chosen image is delivered to the activity's onActivityResult with requestCode.
     */
    public static void pickImage(Activity activity, int requestCode) {
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);

        innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        innerIntent.setType("image/*");
        innerIntent.putExtra("return-data", true);
        activity.startActivityForResult(innerIntent, requestCode);
    }

    /**
     * The camera app writes the photo to targetURI. Any exception while starting the activity,
     * such as no camera app being present, is printed and swallowed, so no result arrives. When
     * storage is not mounted, only a toast is shown.
     */
    public static void captureImage(Activity activity, Uri targetURI, int requestCode) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, targetURI);
                activity.startActivityForResult(intent, requestCode);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(activity, "请确认已经插入SD卡", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the "im/dcim" folder under the root if it is missing. The file name is the current
     * time down to milliseconds plus ".jpg". The file itself is not created, and two calls within
     * the same millisecond return the same Uri.
     */
    public static Uri createImageUri() {
        File file = new File(ImageFileUtils.getStorageRoot() + "im/dcim");
        if (!file.exists()) {
            file.mkdirs();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault());
        file = new File(file.getAbsolutePath() + "/" + formatter.format(Calendar.getInstance().getTime()) + ".jpg");

        return Uri.fromFile(file);
    }

    /**
     * For content URIs, reads the media DATA column. Other schemes use the Uri text, with a
     * leading "file:" removed once. Returns "" when the cursor is empty or the column is null. An
     * exception returns whatever path was found so far, and the cursor is closed in every case.
     */
    public static String getImagePath(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        String imgPath = "";
        try {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                String[] projection = { MediaStore.Images.Media.DATA };
                cursor = contentResolver.query(uri, projection, null, null, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            }
            else {
                imgPath = uri.toString();
            }

            if (imgPath.length() != 0 && imgPath.startsWith("file:")) {
                imgPath = imgPath.replaceFirst("file:", "");
            }

            return imgPath;
        }
        catch (Exception e) {
            return imgPath;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Must be called before the first path lookup when external storage is unmounted, because that
     * fallback dereferences appContext.
     */
    public static void setContext(Context context) {
        ImageFileUtils.appContext = context;
    }

    public static void clearContext() {
        ImageFileUtils.appContext = null;
    }

    private static String getStorageRoot() {
        if (ImageFileUtils.storageRoot == null) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (path == null || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                path = ImageFileUtils.appContext.getFilesDir().getPath();
            }

            // The trailing separator lets callers append "im/" or "imGif" directly.
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }

            ImageFileUtils.storageRoot = path;
        }

        return ImageFileUtils.storageRoot;
    }

    /**
     * Returns the "imGif/" folder under the storage root, computed once and cached. The folder is
     * not created here.
     */
    public static String getGifDir() {
        if (ImageFileUtils.gifDir == null) {
            if (ImageFileUtils.storageRoot == null) {
                ImageFileUtils.getStorageRoot();
            }
            ImageFileUtils.gifDir = ImageFileUtils.storageRoot + "imGif" + File.separator;
        }

        return ImageFileUtils.gifDir;
    }

    /**
     * Nothing is removed immediately. Each file and directory is only registered with
     * deleteOnExit, so removal happens when the VM exits.
     */
    private static void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    if (f.isDirectory()) {
                        ImageFileUtils.deleteRecursively(f);
                    }
                    else {
                        f.deleteOnExit();
                    }
                }
            }

            file.deleteOnExit();
        }
    }
}
