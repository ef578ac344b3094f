/*
 * Turns each "{...}" token that appears in the face map into an ImageSpan, drawing the first frame
 * of the mapped GIF from GifCacheLoader.faceImageCache, or decoding it from disk on a miss.
 * applyEmoticons and setEmoticonText share the same token scan and both hand the result to
 * applySpans. applyEmoticons first stops and removes any GifAnimation tasks recorded for the view
 * in pendingTasks and restores an EditText's cursor afterwards. cancelAll and stopAll stop every
 * recorded task, and cancelAll also empties the shared bitmap cache. Static helpers delete
 * directories recursively and read or write whole files, logging failures through DTLog.
 */
package imsdk.emoticon;

import am.imsdk.t.DTLog;
import am.a.a.socket.Packet.StateListener;
import am.imsdk.emoji.cache.GifCacheLoader;
import imsdk.storage.ImageFileUtils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmoticonSpanner {

	
	/**
	 * Compared with the AbsListView scroll-state constants, so a list scroll state can be passed
	 * in directly.
	 */
	private int mode = 0;
	/**
	 * A text with more emoticons than this skips the asynchronous step in applyEmoticons.
	 */
	private int threshold;
	private HashMap emoticonMap;
	private StateListener loader = null;
	Map pendingTasks;

	/**
	 * Set while stopAll runs; applyEmoticons starts no thread while it is true.
	 */
	private boolean clearing;

	public EmoticonSpanner(int threshold) {
		emoticonMap = GifCacheLoader.getFaceFileMap();
		pendingTasks = new LinkedHashMap();
		this.threshold = threshold;
	}

	public EmoticonSpanner() {
	}

	public final void setThreshold(int threshold) {
		this.threshold = threshold;
	}
	
	public void setMode(int mode){
		this.mode = mode;
	}

	private void setLoader(StateListener loader) {
		this.loader = loader;
	}

	public void applyEmoticons(final TextView tv, final String str, Handler handler) {
		synchronized (pendingTasks) {
			List tasks = (List) pendingTasks.get(tv);
			if (tasks != null) {
				GifAnimation task;
				for (Iterator iterator = tasks.iterator(); iterator.hasNext(); task
						.stop()) {
					task = (GifAnimation) iterator.next();
				}

				pendingTasks.remove(tv);
			}
		}

		// Read before the text is cleared, because clearing the text moves the cursor.
		final int selectStart = tv.getSelectionStart();

		tv.setText("");

		if (str.indexOf('{') >= 0 && str.indexOf('}') >= 0) {
			final List matches = new ArrayList();

			// Pairs each '{' with the next '}' after it. For "hi{smile}" with "{smile}" in the
			// map, the match is (2, 8) and i jumps to 8. An unknown token resumes the search just
			// past its '{', so "{a{smile}" still finds "{smile}".
			for (int i = 0; i < str.length(); i++) {
				int firstIndex = str.indexOf('{', i);
				if(firstIndex == -1){
					break;
				}
				int lastIndex = str.indexOf('}', firstIndex + 1);
				if(lastIndex == -1){
					break;
				}
				String emoKey = str.substring(firstIndex, lastIndex + 1);

				if (emoticonMap.containsKey(emoKey)) {
					matches.add(new EmoticonMatch(firstIndex, lastIndex,
							(String) emoticonMap.get(emoKey)));
					i = lastIndex; 

				} else {
					i = firstIndex; 
				}
			}

			if (matches.size() == 0) {
				// Posted rather than set directly, so the text and cursor are restored on the
				// view's thread.
				tv.post(new Runnable() {

					public void run() {
						tv.setText(str);
						if (tv instanceof EditText) {
							((EditText) tv).setSelection(selectStart);
						}
					}
				});
				return;
			}

			final int numEmoticons = matches.size(); 

			applySpans(tv, str, matches);

			// modes 1 and 2 keep the emoticons static
			if (numEmoticons > threshold || mode == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
					|| mode == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				return;
			} else if(!clearing) {
				new Thread(
						new Runnable() {

							public void run() {
								// The cursor is restored only when it lies before the end of the
								// string.
								if(selectStart < str.length()){
									tv.post(new Runnable() {

										public void run() {
											if (tv instanceof EditText) {
												((EditText) tv).setSelection(selectStart);
											}
										}
									});

								}
							}
						}).start();


			}
		} else {
			tv.setText(str);
		}
	}

	/**
	 * Does the same scan as applyEmoticons, but sets text synchronously, with no task cancelling,
	 * cursor handling or mode check.
	 */
	public void setEmoticonText(TextView tv, String str) {

		if (str.indexOf('{') >= 0 && str.indexOf('}') >= 0) {
			List matches = new ArrayList();

			for (int i = 0; i < str.length(); i++) {
				int firstIndex = str.indexOf('{', i);

				if ((firstIndex < 0)) {
					break;
				}
				int lastIndex = (str.indexOf('}', firstIndex + 1));
				if (lastIndex < 0) {
					break;
				}
				String emoKey = str.substring(firstIndex, lastIndex + 1);

				if (emoticonMap.containsKey(emoKey)) {
					matches.add(new EmoticonMatch(firstIndex, lastIndex,
							(String) emoticonMap.get(emoKey)));
					i = lastIndex;
				} else {
					i = firstIndex;
				}
			}

			if (matches.size() == 0) {
				tv.setText(str);
				return;
			}

			applySpans(tv, str, matches);

		} else {
			tv.setText(str);
		}
	}


	private static void applySpans(TextView tv, String str, List matches) {
		// Plain text is set first so that the selection read next refers to this string.
		tv.setText(str);

		SpannableString spannable = new SpannableString(str);

		int numEmoticons = matches.size();
		int selStart = tv.getSelectionStart();

		tv.setText(spannable);
		if (tv instanceof EditText) {
			((EditText) tv).setSelection(selStart);
		}
		for (int i = 0; i < numEmoticons; i++) {

			Bitmap bitmap = null;

			String key = ((EmoticonMatch) matches.get(i)).key;

			bitmap = (Bitmap) GifCacheLoader.faceImageCache.get(key);

			// On a miss the GIF is decoded and cached as in EmoticonPanel, and the first bitmap
			// decoded sets the shared span size.
			if (bitmap == null) {
				FileInputStream fileInputStream = null;
				try {
					fileInputStream = new FileInputStream(new File(ImageFileUtils.getGifDir(), key));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				GifDecoder gifDecoder = new GifDecoder();
				gifDecoder.setSingleFrame(true);
				int state = gifDecoder.read(fileInputStream);
				if (state == GifDecoder.STATUS_OK) {
					bitmap = gifDecoder.getImage();
					
					if (GifCacheLoader.bitmapHeight == 0) {
						GifCacheLoader.bitmapHeight = bitmap.getHeight();
						GifCacheLoader.bitmapWidth = bitmap.getWidth();
					}
					GifCacheLoader.faceImageCache.put(key, bitmap);
				} else {
					
					// If the fallback throws, bitmap stays null and the span is still added.
					try {
						bitmap = GifCacheLoader.loadGifBitmap(key);
						if (GifCacheLoader.bitmapHeight == 0) {
							GifCacheLoader.bitmapHeight = bitmap.getHeight();
							GifCacheLoader.bitmapWidth = bitmap.getWidth();
						}
						GifCacheLoader.faceImageCache.put(key, bitmap);
					} catch (Exception ex) {

					}
				}

			}

			// Every span uses the shared size, so all emoticons draw at the size of the first
			// bitmap decoded.
			BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
			
			bitmapDrawable.setBounds(0, 0, GifCacheLoader.bitmapWidth, GifCacheLoader.bitmapHeight);
			// A match's end is the index of '}', and setSpan's end is exclusive, so 1 is added:
			// (2, 8) covers 2 to 9, the whole "{smile}". Alignment 0 is ALIGN_BOTTOM.
			spannable.setSpan(
					new ImageSpan(bitmapDrawable, 0),
					((EmoticonMatch) matches.get(i)).start,
					((EmoticonMatch) matches.get(i)).end + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Set again so that the spans added after the earlier setText are displayed.
		tv.setText(spannable);

	}

	final class EmoticonMatch {
		int start;
		int end;
		String key;

		public EmoticonMatch(int start, int end, String key) {
			this.start = start;
			this.end = end;
			this.key = key;
		}

	}

	/**
	 * Like stopAll, but it also empties the shared faceImageCache, so every later panel or span
	 * decodes its bitmaps again.
	 */
	public void cancelAll() {
		synchronized (pendingTasks) {
			Iterator keys = pendingTasks.keySet().iterator();
			while (keys.hasNext()) {
				TextView tv = (TextView) keys.next();
				List tasks = (List) pendingTasks.get(tv);
				if (tasks != null) {
					for (Iterator i = tasks.iterator(); i.hasNext();) {
						GifAnimation task = (GifAnimation) i.next();
						task.stop();
					}
				}
			}

			pendingTasks.clear();
			GifCacheLoader.faceImageCache.clear();
		}
	}

	public void stopAll() {
		synchronized (pendingTasks) {

			// With no recorded tasks nothing happens, and clearing is never raised.
			if (pendingTasks.size() > 0) {
				clearing = true;
				Iterator keys = pendingTasks.keySet().iterator();
				while (keys.hasNext()) {
					TextView tv = (TextView) keys.next();
					List tasks = (List) pendingTasks.get(tv);
					if (tasks != null) {
						for (Iterator i = tasks.iterator(); i.hasNext();) {
							GifAnimation task = (GifAnimation) i.next();
							task.stop();
						}
					}
				}

				pendingTasks.clear();
				clearing = false;
			}
		}
	}

	public static void deleteDirectory(String directoryFullPath)
	{
		// An empty path is logged and ignored rather than resolved as a relative path.
		if (directoryFullPath.length() == 0)
		{
			DTLog.e("directoryFullPath.length() == 0");
			return;
		}
		
		File directory = new File(directoryFullPath);
		deleteRecursive(directory);
	}
	
	
	private static void deleteRecursive(File parentDirectory)
	{
		// Children are deleted first because File.delete fails on a directory that is not empty.
		if (parentDirectory.isDirectory())
		{
			// If the listing fails, the directory itself is left in place.
			if (parentDirectory.listFiles() == null)
			{
				return;
			}
			
			for (File child : parentDirectory.listFiles())
				deleteRecursive(child);
		}
		
		if (parentDirectory.exists())
		{
			// A failed delete is logged and the walk continues.
			if (!parentDirectory.delete())
			{
				DTLog.e("file.delete error! file=" + parentDirectory.toString());
			}
		}
	}
	
	
	/**
	 * Removes the whole directory that contains the given file, not just the file.
	 */
	private static void deleteParentDirectory(String fileFullPath)
	{
		DTLog.d("fileFullPath:"+fileFullPath);

		if (fileFullPath.length() == 0)
		{
			DTLog.e("fileFullPath.length() == 0");
			return;
		}
		
		File file = new File(fileFullPath);
		String parent = file.getParent();
		File directory = new File(parent);
		deleteRecursive(directory);
	}
	
	/**
	 * Creates or truncates the file; it returns false if the open, the write or the close fails.
	 */
	public static boolean writeFile(byte[] b, String localFullPath)
	{
		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = new FileOutputStream(localFullPath);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			DTLog.e("FileOutputStream error! localFullPath=" + localFullPath);
			return false;
		}
		
		try
		{
			fileOutputStream.write(b);
			fileOutputStream.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			DTLog.e("fileOutputStream.write error!");
			return false;
		}
		finally
		{
			try
			{
				fileOutputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				DTLog.e("fileOutputStream.close error!");
				return false;
			}
		}
		
		return true;
	}
	
	public static byte[] readFile(String localFullPath)
	{
		File file = new File(localFullPath);
		if (!file.exists())
			return null;
		
		FileInputStream fileInputStream;
		try
		{
			fileInputStream = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
		
		try
		{
			// For a local file, available() is the remaining length, so the buffer is sized to the
			// whole file.
			byte[] content = new byte[fileInputStream.available()];
			fileInputStream.read(content);
			fileInputStream.close();
			return content;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static byte[] readFileFromOffset(String localFullPath, int offset)
	{
		// Negative offsets give null, and so do offsets at or beyond the file length; a 10-byte
		// file with offset 4 gets a 6-byte buffer.
		if (offset < 0)
		{
			DTLog.e("offset < 0");
			return null;
		}
		
		File file = new File(localFullPath);
		if (!file.exists())
			return null;
		
		FileInputStream fileInputStream;
		try
		{
			fileInputStream = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
		
		try
		{
			if (fileInputStream.available() <= offset)
			{
				fileInputStream.close();
				return null;
			}
			
			byte[] content = new byte[fileInputStream.available() - offset];
			fileInputStream.read(content);
			fileInputStream.close();
			return content;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * 判断某路径是否为 文件。
	 * @param filePath	文件路径
	 * @return 是文件返回true，否则返回false。
	 */
	public static boolean isFile(String filePath)
	{
		File file = new File(filePath);
		if (file.exists())
		{
			if (!file.isDirectory())
			{
				return true;
			}
		}
		
		return false;
	}
}
