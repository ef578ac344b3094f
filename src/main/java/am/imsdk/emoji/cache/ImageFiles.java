/*
 * Resolves and caches the storage directories used for emoticon GIFs and images, preferring
 * external storage and falling back to the app's internal files directory. The root path is
 * computed once and the gif directory is derived from it. A context set through setAppContext is
 * therefore only needed until that first resolution. Private helpers also launch an image picker
 * or camera capture, build timestamped capture URIs, turn a content or file URI into a path, and
 * mark a tree for deletion on exit.
 */
package am.imsdk.emoji.cache;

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

public final class ImageFiles {

	private String imDir = null;

	private static ImageFiles instance = null;

	private static ImageFiles getInstance() {
		// Creates the single instance lazily; its constructor resolves the root path.
		if (instance == null) {
			instance = new ImageFiles();
		}
		return instance;
	}

	private static String extension = ".ik";

	private ImageFiles() {
		// Relies on getRootPath, so the same context precondition applies.
		imDir = getRootPath() + "im/";
	}

	private String getImDir() {
		return imDir;
	}

	private static void startImagePicker(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra("return-data", true);

		// The picked image comes back through the activity's onActivityResult under this
		// requestCode.
		activity.startActivityForResult(intent, requestCode);

	}

	private static void startCameraCapture(Activity activity, Uri uri,
			int requestCode) {
		// 检查有没有内存卡
		String state = Environment.getExternalStorageState();
		// Capture is only attempted while external storage is mounted; otherwise a short toast
		// asks for an SD card. Launch failures are printed and swallowed.
		if (state.equals(Environment.MEDIA_MOUNTED)) {

			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				activity.startActivityForResult(intent, requestCode);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			Toast.makeText(activity, "请确认已经插入SD卡", Toast.LENGTH_SHORT).show();
		}
	}

	private static Uri newCaptureUri() {
		File uploadGifDir = new File(getRootPath() + "im/" + "dcim");
		if (!uploadGifDir.exists()) {
			uploadGifDir.mkdirs();
		}
		// The pattern goes down to milliseconds, so captures taken in different milliseconds get
		// distinct names.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS",
				Locale.getDefault());
		File file = new File(uploadGifDir.getAbsolutePath() + "/"
				+ fmt.format(Calendar.getInstance().getTime()) + ".jpg");
		return Uri.fromFile(file);
	}

	private static String resolveFilePath(Context ctx, Uri data) {
		String res = "";
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = null;
		try {
			if ("content".equalsIgnoreCase(data.getScheme())) {
				String[] filePathColumn = { MediaStore.MediaColumns.DATA };
				cursor = cr.query(data, filePathColumn, null, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						res = cursor.getString(cursor.getColumnIndex("_data"));
					}
				}
			} else {
				res = data.toString();
			}

			if (res.length() != 0 && res.startsWith("file:")) {
				res = res.replaceFirst("file:", "");
			}
			return res;
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return res;

	}

	private static Context appContext = null;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static void clearAppContext() {
		appContext = null;
	}

	/**
	 * 调用前必须先调用setAppContext
	 */
	private static String rootPath = null;

	private static String getRootPath() {
		// Computed once. It uses the external storage directory when that is mounted and otherwise
		// appContext's internal files directory, always ending in a separator. appContext is only
		// dereferenced on the fallback path, and later changes in storage state do not update the
		// cached value.
		if (rootPath == null) {
			String externalStorageState = Environment.getExternalStorageState();
			String rootPathTmp = Environment.getExternalStorageDirectory()
					.getAbsolutePath();

			if (rootPathTmp == null) {
				rootPathTmp = appContext.getFilesDir().getPath();
			} else {
				if (!externalStorageState
						.equals(Environment.MEDIA_MOUNTED)) {
					rootPathTmp = appContext.getFilesDir().getPath();
				}
			}

			if (!rootPathTmp.endsWith(File.separator)) {
				rootPathTmp += File.separator;
			}
			rootPath = rootPathTmp;
		}
		return rootPath;
	}

	/**
	 * 调用前必须先调用setAppContext
	 */
	private static String gifDir = null;

	public static String getGifDir() {
		// Cached as the root plus imGif and a separator. Once set, neither this method nor
		// getRootPath reads appContext again.
		if (gifDir == null) {
			if (rootPath == null) {
				getRootPath();
			}
			gifDir = rootPath + "imGif" + File.separator;
		}
		return gifDir;
	}

	private static void deleteRecursively(File file) {

		// Registers the file and everything below it for deletion when the VM exits, instead of
		// deleting anything now.
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File child : file.listFiles()) {
					if (child.isDirectory()) {
						deleteRecursively(child);
					} else {
						child.deleteOnExit();
					}
				}
			}
			file.deleteOnExit();
		}
	}

}
