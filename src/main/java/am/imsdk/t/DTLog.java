/*
 * Sends warning and error messages to Android logcat and appends each one to a per-day file on
 * external storage; the debug, verbose and info entry points do nothing. Both outputs label the
 * message with the class, method and line of the code that called the public method, read from the
 * current thread's stack at a fixed depth. logConsole picks the logcat level from a one-letter
 * code, and logSDcard builds a timestamped entry and appends it under a directory named for the
 * package and the day. Warnings and errors go to the same error file.
 */
package am.imsdk.t;

import app.context.AppContext;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DTLog {

    private final static String TAG = "DTLOG";
    private final static String TAG_IMSDK = "imsdk";

    private final static String LOG_PATH_DIRNAME = "IMSDK.im";
    private final static String LOG_INFO_NAME = "log_info.txt";
    private final static String LOG_ERROR_NAME = "log_error.txt";

    /**
     * Maps the level letter to the matching android.util.Log call; every branch builds the same
     * "at pkg.Class.method(Class.java:line)" prefix, the layout of a Java stack frame, with the
     * text appended directly after it and no separator.
     */
    private static void logConsole(String level, String tag, String text) {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        // Index 4 is the caller of the public DTLog method: 0 is getStackTrace, 1 this method, 2
        // the DTLog.w/e wrapper, 3 that wrapper's caller is at 4 only when the wrapper itself is
        // called from another method. The guard needs at least 5 frames.
        if (sts.length < 5) {
            Log.e(TAG, "Stack to shallow");
            return;
        }

        String className = sts[4].getClassName();
        // Keeps only the part after the last dot, so a.b.Foo becomes Foo for the file name in the
        // prefix; with no dot, lastIndexOf returns -1 and the whole name is kept.
        className = className.substring(className.lastIndexOf(".") + 1);
        String methodName = sts[4].getMethodName();
        int lineNum = sts[4].getLineNumber();

        // The one-argument public overloads pass null, so their output goes under the tag imsdk.
        if (tag == null) {
            tag = TAG_IMSDK;
        }
        // A null or unrecognised level is written at debug level.
        if (level == null) {
            android.util.Log.d(tag, "at " + sts[4].getClassName() + "." + methodName + "(" +
                    className + ".java:" + lineNum + ")" +
                    text);
        } else if ("v".equals(level)) {
            android.util.Log.v(tag, "at " + sts[4].getClassName() + "." + methodName + "(" +
                    className + ".java:" + lineNum + ")" +
                    text);
        } else if ("d".equals(level)) {
            android.util.Log.d(tag, "at " + sts[4].getClassName() + "." + methodName + "(" +
                    className + ".java:" + lineNum + ")" +
                    text);
        } else if ("i".equals(level)) {
            android.util.Log.i(tag, "at " + sts[4].getClassName() + "." + methodName + "(" +
                    className + ".java:" + lineNum + ")" +
                    text);
        } else if ("w".equals(level)) {
            android.util.Log.w(tag, "at " + sts[4].getClassName() + "." + methodName + "(" +
                    className + ".java:" + lineNum + ")" +
                    text);
        } else if ("e".equals(level)) {
            android.util.Log.e(tag, "at " + sts[4].getClassName() + "." + methodName + "(" +
                    className + ".java:" + lineNum + ")" +
                    text);
        } else {
            android.util.Log.d(tag, "at " + sts[4].getClassName() + "." + methodName + "(" +
                    className + ".java:" + lineNum + ")" +
                    text);
        }
    }
	
	/**
	 * Synchronized on the DTLog class so appends from several threads are not interleaved within
	 * the file.
	 */
	private synchronized static void logSDcard(String fileName, String text) {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        // Reads frame 4 like logConsole; this matches because both are called directly from the
        // same public wrapper, so the frame depth is the same.
        if (sts.length < 5) {
            Log.e(TAG, "Stack to shallow");
            return;
        }

        // Unlike the console prefix, the file header keeps the fully qualified class name.
        String className = sts[4].getClassName();
        String methodName = sts[4].getMethodName();
        int lineNum = sts[4].getLineNumber();

        // Formatters are made per call, so none is shared across threads; both use the default
        // locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
        // Names the per-day folder, so each calendar day gets its own directory.
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy_MM_dd");
        Date nowtime = new Date();
        String needWriteTime = dateFormat.format(nowtime);

        String needWriteFileTime = dateFormat2.format(nowtime);

        // Entry layout: a banner line with class, method and line number, then a line with the
        // timestamp, then the text, each ending in a newline.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("**************" + className + "." + methodName
                + "(第" + lineNum + "行)****************" + "\n");
        stringBuffer.append(needWriteTime + " " + "LogContent：" + "\n");
        stringBuffer.append(text + "\n");

        // When external storage is not mounted, the entry is dropped without notice; the logcat
        // copy is still written.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdExternal = Environment.getExternalStorageDirectory();
            // Directory is <external storage>/IMSDK.im/<package name>/LOG/<day>/, the same path
            // used to build the file below.
            File sdAppDir = new File(sdExternal + File.separator + LOG_PATH_DIRNAME + File.separator + AppContext.getPackageName() + File.separator + "LOG" + File.separator + needWriteFileTime + File.separator);
            if (!sdAppDir.exists()) {
                sdAppDir.mkdirs();
            }
            File myLogFile = null;
            //open File

            myLogFile = new File(sdExternal + File.separator + LOG_PATH_DIRNAME + File.separator + AppContext.getPackageName() + File.separator + "LOG" + File.separator + needWriteFileTime + File.separator, fileName);
            if (!myLogFile.exists()) {
                try {
                    myLogFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    // To the console only: DTLog.e would come back here and fail the same way.
                    Log.e(TAG, e.getMessage() + "\nfile=" + myLogFile.toString());
                }
            }
            //write file
            byte[] data = stringBuffer.toString().getBytes();
            FileOutputStream fos = null;
            try {
                // Opens in append mode so each call adds an entry after those already in the day's
                // file.
                fos = new FileOutputStream(myLogFile, true);
                fos.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closed in finally so the handle is released even when the write throws.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The debug, verbose and info overloads have empty bodies, so their calls, including those in
     * DTNotificationCenter, produce no output.
     */
    public static void d(String text) {
    }

    public static void d(String tag, String text) {
    }

    public static void v(String text) {
    }

    public static void v(String tag, String text) {
    }

    public static void i(String text) {
    }

    public static void i(String tag, String text) {
    }

    /**
     * Each wrapper must call logConsole and logSDcard itself: an extra method between them would
     * shift the frame read at index 4 and report the wrong caller.
     */
    public static void w(String text) {

        logConsole("w", null, text);
        // Warnings are appended to the error file, not to a separate one.
        logSDcard(LOG_ERROR_NAME, text);

    }

    public static void w(String tag, String text) {

        logConsole("w", tag, text);
        // The tag only reaches logcat; the file entry carries no tag.
        logSDcard(LOG_ERROR_NAME, text);

    }

    public static void e(String text) {

        logConsole("e", null, text);
        logSDcard(LOG_ERROR_NAME, text);


    }

    public static void e(String tag, String text) {

        logConsole("e", tag, text);
        logSDcard(LOG_ERROR_NAME, text);

    }

}
