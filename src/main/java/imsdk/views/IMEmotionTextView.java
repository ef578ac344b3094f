/*
 * Text view that renders emoticon codes in a string, either as static images or as animated GIFs,
 * through an EmoticonSpanner created on first use. Both setters first make sure the face map is
 * available, from the GifCacheLoader cache or by parsing face.xml. If it is not, they fall back to
 * plain text, and null or empty text clears the view.
 */
package imsdk.views;

import am.imsdk.emoji.cache.GifCacheLoader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import imsdk.emoticon.EmoticonSpanner;
import imsdk.storage.ImageFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class IMEmotionTextView extends TextView {
	/**
	 * Created in each constructor, so it is bound to the looper of the thread that builds the
	 * view; it drives GIF animation.
	 */
	private Handler mHandler;
	private Context mContext;
	
	private EmoticonSpanner mGifEmotionUtils;
	
	public IMEmotionTextView(Context context) {
		super(context);
		mHandler = new Handler();
		mContext = context;
	}

	public IMEmotionTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHandler = new Handler();
		mContext = context;
	}

	public IMEmotionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler = new Handler();
		mContext = context;
	}

	// 静态表情
	public void setStaticEmotionText(String text) {
		if (text != null && !"".equals(text)) {
			if (loadFaceMaps(mContext)) {
				if (mGifEmotionUtils == null) {
					mGifEmotionUtils = new EmoticonSpanner(10);
				}
				mGifEmotionUtils.setEmoticonText(this, text);
			} else {
				setText(text);
			}
		} else {
			setText("");
		}
	}

	// 动态表情
	public void setGifEmotionText(String text) {
		if (text != null && !"".equals(text)) {
			if (loadFaceMaps(mContext)) {
				if (mGifEmotionUtils == null) {
					mGifEmotionUtils = new EmoticonSpanner(10);
				}
				mGifEmotionUtils.applyEmoticons(this, text, mHandler);
			} else {
				setText(text);
			}
		} else {
			setText("");
		}
	}

	/**
	 * Returns true when face maps are cached or face.xml was parsed. A missing file writes false
	 * under the "gifLoaded" key in private preferences and returns false, as does a file that
	 * cannot be opened.
	 */
	private boolean loadFaceMaps(Context context) {
		if (GifCacheLoader.hasFaceMaps()) {
			return true;
		}
		File file = new File(ImageFileUtils.getGifDir(), "face.xml");
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				// The stream is closed in finally whether parsing returns normally or not.
				GifCacheLoader.parseFaceXml(fis);
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		} else {
			SharedPreferences preferences = context.getSharedPreferences(
					"gifLoaded", 0);
			preferences.edit().putBoolean("gifLoaded", false).commit();
			return false;
		}
	}
}
