/*
 * Builds the emoticon lookup tables from an XML face list and makes sure the GIF pack is present
 * on disk. parseFaceXml fills two ordered maps: one maps a {/fac:...} token to its file name, the
 * other maps a position to its token, and a delete-button entry is added after every twenty faces.
 * hasFaceMaps decides whether that parse can be skipped. downloadGifs checks a shared-preferences
 * flag against the number of entries in the gif directory. When either falls short, it starts a
 * download whose buffer GifPackSaver unpacks into that directory before setting the flag.
 */
package am.imsdk.emoji.cache;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileDownloadTask;
import am.imsdk.t.DTLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 图标库cache管理
 */
public final class GifCacheLoader {

	public static ConcurrentHashMap faceImageCache = new ConcurrentHashMap();
	/**
	 * Size every emoticon span is drawn at, taken from the first bitmap put into faceImageCache.
	 */
	public static int bitmapWidth = 0;
	public static int bitmapHeight = 0;

	private static LinkedHashMap faceFileMap;
	/**
	 * Maps a boxed Integer position, starting at 0, to a token, so faces can be walked in XML
	 * order with the delete slots in place. Its values are the keys of faceFileMap.
	 */
	private static LinkedHashMap faceIndexMap;

	private static volatile int downloadState = 0;
	private static volatile int downloadProgress = 0;
	/**
	 * Both maps need at least this many entries before hasFaceMaps accepts them and parseFaceXml
	 * skips reparsing.
	 */
	private static int minFaceCount = 63;
	private static int minFileCount = 61;
	/**
	 * Serves both as the SharedPreferences file name and as the boolean key inside it.
	 * GifPackSaver writes the same literal.
	 */
	private static String gifLoadedKey = "gifLoaded";

	public static LinkedHashMap getFaceFileMap() {
		return faceFileMap;
	}

	public static LinkedHashMap getFaceIndexMap() {
		return faceIndexMap;
	}

	public static boolean parseFaceXml(InputStream is) {
		// When the maps already pass hasFaceMaps, returns true without reading the stream.
		// Otherwise it parses the stream and returns false on a parse or read error, which can
		// leave the maps partly filled.
		if (hasFaceMaps()) {
			return true;
		}

		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		try {
			parser.setInput(is, "UTF-8"); // 设置输入流
			int eventType = parser.getEventType();
			int faceCount = 0;
			int faceNumber = 0;
			int deleteCount = 0;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// A fresh parse replaces any maps that were too small rather than
						// appending to them.
						faceFileMap = new LinkedHashMap();
						faceIndexMap = new LinkedHashMap();
						break;
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("Face")) {
							// Attributes are taken by position (the third and fourth of each Face
							// tag), not by name.
							String pack = parser.getAttributeValue(2);
							String filename = parser.getAttributeValue(3);
							String name = "{/fac:" + pack + "." + filename
									+ "}";
							faceFileMap.put(name, pack + "." + filename);
							faceIndexMap.put(faceNumber++, name);
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("Face")) {
							// faceCount counts Face end tags plus inserted delete slots. After the
							// 20th face it becomes 20, and 20 % 21 == 20, so [DEL]0 takes index 20
							// and faceCount moves to 21. After the 40th face it is 41, which gives
							// [DEL]1 at index 41. Every run of twenty faces is therefore followed
							// by one delete key.
							if (++faceCount % 21 == 20) {
								faceFileMap.put("[DEL]" + deleteCount,
										"emoticon_delete_button@2x.png");
								faceIndexMap.put(faceNumber++, "[DEL]"
										+ deleteCount++);
								++faceCount;
							}
						}
						break;
				}
				eventType = parser.next(); // 读下一个.
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean hasFaceMaps() {
		// Both maps must exist and hold enough entries; a null map or a short parse counts as
		// absent.
		return faceFileMap != null && faceFileMap.size() >= minFaceCount
				&& faceIndexMap != null && faceIndexMap.size() >= minFaceCount;
	}

	private static boolean isInsideDir(File dir, File file) {
		// Compares canonical paths, so ".", ".." and symbolic links are resolved first. Appending
		// the separator stops a sibling such as imGif2/x from matching imGif, and the directory
		// itself never matches. Any I/O error answers false.
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public static Bitmap loadGifBitmap(String filename) {

		// Looks only under the gif directory and returns null when the file is absent.
		// BitmapFactory also yields null for data it cannot decode.
		File gifFile = new File(ImageFiles.getGifDir(), filename);
		if (!gifFile.exists()) {
			return null;
		} else {
			return BitmapFactory.decodeFile(gifFile.getAbsolutePath());
		}
	}

	/**
	 * 下载gif表情文件包，本地已有足够的gif文件时直接返回
	 */
	public static void downloadGifs(Context context) {

		DTLog.d("begin downLoadGif");

		// The flag alone is not relied on: each branch recounts the gif directory, so a flag left
		// true after files disappeared is cleared and the pack is fetched again.
		SharedPreferences sharedPreferences = context.getSharedPreferences(gifLoadedKey, Context.MODE_PRIVATE);

		// getGifDir caches its result, so the context is only needed for this first resolution and
		// can be cleared right away.
		ImageFiles.setAppContext(context);
		File gifDir = new File(ImageFiles.getGifDir());
		ImageFiles.clearAppContext();

		if (sharedPreferences.getBoolean(gifLoadedKey, false)) {

			if (gifDir.exists()) {
				// 判断是否下载的命令正常
				File[] filesTmpDir = gifDir.listFiles();
				// listFiles counts subdirectories as well as files.
				int files = filesTmpDir.length;

				// With the flag set, 62 or more entries means nothing is fetched. Fewer entries
				// clear the flag and fall through to the download.
				if (files >= 62) {
					return;
				} else {
					// 重置
					sharedPreferences.edit().putBoolean(gifLoadedKey, false)
							.commit();
				}
			} else {
				// 重置
				sharedPreferences.edit().putBoolean(gifLoadedKey, false)
						.commit();
			}

		} else {
			if (gifDir.exists()) {
				// 判断是否下载的命令正常
				File[] filesTmpDir = gifDir.listFiles();
				int files = filesTmpDir.length;

				// Enough entries without the flag restores the flag and skips the download. Fewer
				// entries fall through to the download.
				if (files >= 62) {
					// 回写
					sharedPreferences.edit().putBoolean(gifLoadedKey, true)
							.commit();
					return;
				}
			}
		}

		// Size, timeout and file id are fixed constants, and every listener is attached before
		// start() is called.
		FileDownloadTask request = new FileDownloadTask();

		request.fileLength = 582045;
		request.timeoutSeconds = 30L;
		request.fileId = "c00491677735021792154de316703732c531514bce841cfe25872";
		request.progressListener = new ActionBase.ProgressListener() {
			@Override
			public void onProgress(double progress) {
			}
		};

		// The buffer is unpacked in GifPackSaver once the download ends; progress and failure are
		// ignored.
		request.doneEndListener = new GifPackSaver(request, context);

		request.failedListener = new ActionBase.FailedListener() {
			@Override
			public void onActionFailed(String message) {

			}
		};

		request.start();
	}

	/**
	 * Same unpacking as GifPackSaver.onActionDoneEnd: a 1402-byte JSON header of {name: length}
	 * entries, then the bodies in that order.
	 */
	private static void saveGifFiles(FileDownloadTask request, Context context) {

		String text;
		byte[] buffer = request.buffer;
		// Each header entry's length advances the offset. For example, a first entry {"a.gif":
		// 1000} covers bytes 1402 to 2401, and the next body starts at 2402.
		int offset = 1402;

		try {
			text = new String(buffer, "UTF-8");

			String filesPrefix = text.substring(0, offset);

			Map<String, Integer> fileNameLengthMap = null;

			JSONArray jsonArray = null;
			int i = 0;
			try {
				jsonArray = new JSONArray(filesPrefix);
				// The map exists before the loop, so a JSONException partway keeps the entries
				// already read, and those are still written.
				fileNameLengthMap = new LinkedHashMap<String, Integer>();

				for (i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// Only the first key of each object is used.
					String key = jsonObject.keys().next();
					fileNameLengthMap.put(key, jsonObject.getInt(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("JSONException error!" + " res1=" + filesPrefix
						+ " jsonArray=" + jsonArray + " i=" + i);
			}

			// If the header did not parse, nothing is written and the flag stays false, so the
			// next downloadGifs call downloads again.
			if (fileNameLengthMap == null) {
				return;
			}

			for (Map.Entry<String, Integer> entry : fileNameLengthMap
					.entrySet()) {
				String fileName = entry.getKey();
				int fileLength = entry.getValue();

				File gifFile = new File(ImageFiles.getGifDir(), fileName);

				if (!isInsideDir(new File(ImageFiles.getGifDir()), gifFile)) {
					DTLog.e("invalid gif file name: " + fileName);
					// Rejected entries still advance the offset so later bodies stay aligned.
					offset += fileLength;
					continue;
				}

				if (!gifFile.exists()) {
					FileOutputStream fos = null;
					gifFile.getParentFile().mkdirs();

					try {
						fos = new FileOutputStream(gifFile);
						fos.write(buffer, offset, fileLength);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						offset += fileLength;
						try {
							if (fos != null) {
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
							DTLog.e("fos.close error!");
						}
					}
				} else {
					// A file already on disk is not rewritten; only the offset moves.
					offset += fileLength;
				}
			}

			// save loadGifs
			request.buffer = null;
			// The flag is set whenever the header parsed, even if single writes failed. The buffer
			// was dropped just before this to release the downloaded bytes.
			SharedPreferences sharedPreferences = context
					.getSharedPreferences(gifLoadedKey, Context.MODE_PRIVATE);
			sharedPreferences.edit().putBoolean(gifLoadedKey, true).commit();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DTLog.e("UnsupportedEncodingException error!");
		}
	}
}
