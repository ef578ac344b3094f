/*
 * Static holder of the Android application context and a main-looper Handler, both set by init.
 * Until init runs, the post and remove helpers do nothing, so runnables posted earlier are lost,
 * and context lookups return null or fallbacks. On top of this it resolves a storage directory
 * from an optional custom path and the package name, checks network availability, and loads the
 * imsdk_config raw resource as Properties.
 */
package app.context;

import am.imsdk.t.DTLog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public final class AppContext {
	private static final String SDK_DIR_NAME = "IMSDK.im";
	private static final boolean DEBUG_ENABLED = false;
	private static Handler mainHandler = null;
	private static Context appContext = null;
	private static String customPath = "";

	/**
	 * A null context is ignored, leaving any earlier state in place.
	 */
	public static void init(Context context) {
		if (null == context) {
			return;
		}
		appContext = context;
		// Bound to the main looper, so every posted runnable runs on the UI thread.
		mainHandler = new Handler(context.getMainLooper());
	}

	public static Context getContext() {
		if (null == appContext) {
			DTLog.e("null == sContext");
			return null;
		}
		return appContext;
	}

	public static boolean isDebugEnabled() {
		return DEBUG_ENABLED;
	}

	/**
	 * Returns the same constant as isDebugEnabled.
	 */
	public static boolean isTestMode() {
		return DEBUG_ENABLED;
	}

	public static Handler getMainHandler() {
		if (null == mainHandler) {
			return null;
		}
		return mainHandler;
	}
	
	/**
	 * 保存自定义路径并刷新存储目录
	 * @param path 
	 */
	public static void setCustomPath(String path) {
		// getStoragePath builds the directory from the new path and the package name and creates it.
		customPath = path;
		getStoragePath();
	}
	
	private static String getCustomPathOrDefault() {
		// Only null falls back to IMSDK.im; any other value is used as given.
		if (null == customPath) {
			return SDK_DIR_NAME;
		}else {
			return customPath;
		}
	}

	/**
	 * On mounted external storage the result is external root/custom path (IMSDK.im when null)/package
	 * name, created if absent; otherwise it is the internal files directory, which needs init to have
	 * run or getContext returns null here.
	 */
	public static String getStoragePath() {
		String storagePath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(Environment.getExternalStorageDirectory()
					+ File.separator 
					+ getCustomPathOrDefault() + File.separator
					+ getPackageName() + File.separator);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			storagePath = dir.toString();
		} else {
			storagePath = AppContext.getContext().getFilesDir().getPath();
		}
		return storagePath;
	}

	public static String getPackageName() {
		if (null != appContext) {
			return appContext.getPackageName();
		}
		// Fallback used before init supplies a context.
		return "www.imsdk.im";
	}

	public static void removeCallbacks(Runnable r) {
		if (r == null)
			return;
		if (null == mainHandler)
			return;
		mainHandler.removeCallbacks(r);
	}

	private static void removeAllCallbacks() {
		if (null == mainHandler)
			return;
		// A null token matches every pending runnable and message on the handler.
		mainHandler.removeCallbacksAndMessages(null);
	}

	public static void postDelayed(long delayInSeconds, Runnable r) {
		if (null == mainHandler)
			return;
		// The delay is given in seconds; 1 becomes 1000 ms.
		mainHandler.postDelayed(r, delayInSeconds * 1000);
	}

	public static boolean isOnMainThread() {
		if (null == appContext) {
			return false;
		}
		// True only when the calling thread's looper is the app's main looper.
		if (Looper.myLooper() == appContext.getMainLooper()) {
			return true;
		}
		return false;
	}

	public static boolean isNetworkAvailable() {
		if (null == appContext) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		} else {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				return false;
			} else {
				return ni.isAvailable();
			}
		}
	}

	/**
	 * Returns null before init, and an empty Properties if the resource is absent or fails to
	 * load; the stream is closed in finally.
	 */
	public static Properties loadConfig() {
		if (null != appContext) {
			Properties props = new Properties();
			try {
				int id = appContext.getResources().getIdentifier("imsdk_config",
						"raw", appContext.getPackageName());
				// getIdentifier gives 0 when no raw resource named imsdk_config exists.
				if (0 != id) {
					InputStream in = appContext.getResources().openRawResource(id);
					try {
						props.load(in);
					} finally {
						in.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("dt", "Could not find the properties file.", e);
			}
			return props;
		} else {
			Log.e("dt", "sContext is null.");
			return null;
		}
	}
}
