/*
 * Unpacks a downloaded GIF pack into the gif directory when its download ends, and offers a helper
 * that reports the app process's Dalvik private dirty memory. The pack is a JSON header listing
 * {name: length} entries followed by the file bodies back to back. onActionDoneEnd walks the
 * header in order and writes each missing file from the running offset. It then sets the same
 * gifLoaded preference flag that GifCacheLoader.downloadGifs checks.
 */
package am.imsdk.emoji.cache;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileDownloadTask;
import am.imsdk.t.DTLog;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GifPackSaver implements ActionBase.DoneEndListener {

	// 获取当前进程占用的Dalvik内存(kb)
	public static int getCurrentProcessMemory(Context context) {
		// Scans the running processes and returns, in kilobytes, the Dalvik private dirty value of
		// the first one whose name equals the package name, or 0 if none matches. Memory info is
		// fetched for each process before its name is compared.
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int pid = 0;
		int uid = 0;
		List<ActivityManager.RunningAppProcessInfo> appProcessList = manager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo actRunningAppProcess : appProcessList) {

			pid = actRunningAppProcess.pid;
			uid = actRunningAppProcess.uid;
			// 得到当前运行的进程名
			String processName = actRunningAppProcess.processName;
			// int[]: 要查看进程的id
			// 得到该进程占用的内存
			Debug.MemoryInfo[] memoryInfo = manager.getProcessMemoryInfo(new int[] { pid });
			// 得到分配给Dalvik的内存
			int memorySize = memoryInfo[0].dalvikPrivateDirty;
			if (processName.equals(context.getPackageName())) {

				DTLog.d("processName=" + processName + ",pid=" + pid + ",uid=" + uid + ",memorySize=" + memorySize + "kb");
				return memorySize;
			}
		}

		return 0;
	}

	/**
	 * onActionDoneEnd reads its buffer and then clears it. Only the two-argument constructor sets
	 * this field and context.
	 */
	FileDownloadTask request;

	Context context;

	/**
	 * Package-private; GifCacheLoader.downloadGifs builds the saver with the very request it is
	 * attached to.
	 */
	GifPackSaver(FileDownloadTask request, Context context) {
		super();
		this.request = request;
		this.context = context;
	}

	/**
	 * Leaves request and context null, and onActionDoneEnd reads both.
	 */
	public GifPackSaver() {
		super();
	}

	private static boolean isInsideDir(File dir, File file) {
		// Uses the same canonical-path containment test as GifCacheLoader. Names that resolve
		// outside the gif directory, or onto the directory itself, are rejected, and an I/O error
		// counts as outside.
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onActionDoneEnd() {
		String text;
		byte[] buffer = request.buffer;
		// Offset of the first body; the header occupies every byte before it.
		int offset = 1402;

		try {
			text = new String(buffer, "UTF-8");

			String filesPrefix = text.substring(0, offset);

			Map<String, Integer> fileNameLengthMap = null;

			JSONArray jsonArray = null;
			int i = 0;
			try {
				jsonArray = new JSONArray(filesPrefix);
				// Created before the loop, so entries parsed before a JSONException are still
				// unpacked.
				fileNameLengthMap = new LinkedHashMap<String, Integer>();

				for (i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String key = jsonObject.keys().next();
					fileNameLengthMap.put(key, jsonObject.getInt(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("JSONException error!" + " res1=" + filesPrefix + " jsonArray=" + jsonArray + " i=" + i);
			}

			if (fileNameLengthMap != null) {

				// LinkedHashMap keeps header order, and the running offset depends on that order.
				for (Map.Entry<String, Integer> entry : fileNameLengthMap.entrySet()) {
					String fileName = entry.getKey();
					int fileLength = entry.getValue();

					File gifFile = new File(ImageFiles.getGifDir(), fileName);

					if (!isInsideDir(new File(ImageFiles.getGifDir()), gifFile)) {
						DTLog.e("invalid gif file name: " + fileName);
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
							// Advanced even when the write fails, so later files stay aligned.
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
						// A file already present is left untouched; only the offset moves.
						offset += fileLength;
					}
				}

				// save loadGifs
				request.buffer = null;
				// This literal matches GifCacheLoader's key, so downloadGifs sees the flag. It is
				// set even if some writes failed, and never when the header failed to parse.
				SharedPreferences sharedPreferences = context.getSharedPreferences("gifLoaded", Context.MODE_PRIVATE);
				sharedPreferences.edit().putBoolean("gifLoaded", true).commit();
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DTLog.e("UnsupportedEncodingException error!");
		}
	}

}
