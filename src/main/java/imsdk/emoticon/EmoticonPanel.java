/*
 * Shows the emoticon table as a swipeable grid of 21 image buttons per page, with a row of dot
 * indicators marking the current page. The constructor loads the table into two static maps shared
 * by every panel: emotionKeys maps a running index to an emoticon key, and emotionNames maps that
 * key to a GIF file name in the GIF directory. show() attaches the adapter, dots and page
 * listener, and release() detaches them again. Pages are built on demand and kept in pageCache,
 * and their bitmaps come from GifCacheLoader.faceImageCache, with the first GIF frame decoded from
 * disk on a miss. A button click posts that emoticon's key to the supplied Handler.
 */
package imsdk.emoticon;

import am.imsdk.emoji.cache.GifCacheLoader;
import imsdk.chatview.ChatView;
import imsdk.storage.ImageFileUtils;
import imsdk.storage.ResourceUtil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class EmoticonPanel implements View.OnClickListener {
	
	/**
	 * Index of the selected page; it is kept between release() and show(), so a reshown panel
	 * opens on the last page viewed.
	 */
	private int currentPage = 0;
	private WeakReference activityRef;
	private LinearLayout dotContainer;
	private ViewPager viewPager;
	/**
	 * Page index to PageHolder; entries are never removed, so a page's view and buttons are built
	 * only once per panel.
	 */
	private SparseArray pageCache;
	private ArrayList dotViews;
	private EmoticonAdapter adapter;
	private PageChangeListener pageChangeListener;
	/**
	 * Static, so a later panel can reuse a table loaded by an earlier one without parsing face.xml
	 * again.
	 */
	private static LinkedHashMap emotionNames;
	private static LinkedHashMap emotionKeys;
	private Handler handler;

	final class PageHolder {
		View pageView;
		ArrayList buttons;
	}


	/**
	 * Pages are counted from the size of the emoticon table, and each page object is the page's
	 * root view.
	 */
	final class EmoticonAdapter extends PagerAdapter {


		@Override
		public int getCount() {
			// 21 emoticons per page
			if ((emotionNames.size() % 21) > 0) {
				// Ceiling of size/21; for example, 61 emoticons give 61/21 = 2 plus 1 for the
				// remainder of 19, so 3 pages.
				return (emotionNames.size() / 21) + 1;
			} else {
				return (emotionNames.size() / 21);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns pageHolder.pageView itself, so an identity check is enough.
			if (view == object) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Only the view is detached; the holder stays in pageCache so that instantiateItem can
			// re-add the same view later.
			PageHolder pageHolder = (PageHolder) pageCache.get(position);
			if (pageHolder != null) {
				((ViewPager) container).removeView(pageHolder.pageView);
			}
		}


		@Override
		public Object instantiateItem(View container, int position) {
			PageHolder pageHolder = (PageHolder) pageCache.get(position);
			if (pageHolder == null) {
				pageHolder = createPage(position);
				pageCache.put(position, pageHolder);
			}

			// Global index of the page's first button; page 2 starts at 42.
			int start = position * 21;
			
			// below 61 cached bitmaps the page still loads missing ones from disk
			if (GifCacheLoader.faceImageCache.size() < 61) {
				// The end is clipped so the last page stops at the table size, leaving its extra
				// buttons empty.
				loadBitmaps(start, Math.min(start + 21, emotionNames.size()), pageHolder);
			} else {
				ImageButton imageButton;
				Bitmap bitmap;
				String key;
				// Once the cache has 61 or more entries, pages are filled from memory only, and a
				// key missing from the cache gives a null bitmap.
				for (int i = start; i < emotionNames.size(); i++) {
					if (i >= ((position + 1) * 21)) {
						break;
					}
					imageButton = (ImageButton) pageHolder.buttons
							.get(i - start);
					key = (String) emotionNames.get(emotionKeys.get(i));
					bitmap = (Bitmap) GifCacheLoader.faceImageCache.get(key);
					imageButton.setImageBitmap(bitmap);
				}
			}
			
			((ViewPager) container).addView(pageHolder.pageView);
			return pageHolder.pageView;
		}
	}


	public EmoticonPanel(Activity activity, ViewPager viewPager,
			View dotContainer, Handler handler) {
		// The activity is held weakly, and each later use dereferences activityRef again.
		activityRef = new WeakReference(activity);
		this.viewPager = viewPager;
		this.dotContainer = (LinearLayout) dotContainer;
		pageCache = new SparseArray();
		adapter = new EmoticonAdapter();
		pageChangeListener = new PageChangeListener();
		this.handler = handler;
		// With no table the activity is finished and createDots is skipped, so this panel must not
		// be shown.
		if (!loadEmotionTable()) {
			((Activity) activityRef.get()).finish();
			return;
		}

		createDots();
	}

	

	/**
	 * Returns true when a table is available. A missing face.xml resets the "gifLoaded" flag and
	 * starts preparation, then returns false so the caller closes; so does a parse that fails.
	 */
	private boolean loadEmotionTable() {
		if (GifCacheLoader.hasFaceMaps()) {
			emotionNames = GifCacheLoader.getFaceFileMap();
			emotionKeys = GifCacheLoader.getFaceIndexMap();
			return true;
		} else if(emotionNames != null && emotionNames.size() > 0){
			return true;
		}
		

		File faceFile = new File(ImageFileUtils.getGifDir(), "face.xml");
		if (!faceFile.exists()) {
			
			SharedPreferences preferences = ((Activity) activityRef.get())
					.getSharedPreferences("gifLoaded", Context.MODE_PRIVATE);
			// commit() writes synchronously, so the flag is stored before the download is started.
			preferences.edit().putBoolean("gifLoaded", false).commit();
			
			GifCacheLoader.downloadGifs(((Activity) activityRef.get()));
			return false;
		}

		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(faceFile);
			boolean isOK = GifCacheLoader.parseFaceXml(fileInputStream);
			if (isOK) {
				emotionNames = GifCacheLoader.getFaceFileMap();
				emotionKeys = GifCacheLoader.getFaceIndexMap();
			} else {
				return false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The stream is closed on every path after it opens, including the parse-failure
			// return.
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return true;
	}

	private void createDots() {
		
		dotViews = new ArrayList();
		// Same ceiling as getCount, so there is exactly one dot per page; 61 emoticons give
		// ceil(2.9) = 3 dots.
		for (int i = 0; i < (int) Math.ceil((float) emotionNames.size()
				/ 21); i++) {
			
			ImageView imageView = new ImageView((Context) activityRef.get());
			LinearLayout.LayoutParams emotionLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// Margins in LayoutParams are pixels, so this gap does not scale with screen density.
			emotionLayoutParams.leftMargin = 5;
			imageView.setLayoutParams(emotionLayoutParams);
			dotViews.add(imageView);

		}

	}

	/**
	 * Dots are added to the container on each call, so release() must be called before show() is
	 * called again.
	 */
	public final void show() {
		viewPager.setAdapter(adapter);
		
		Iterator iterator = dotViews.iterator();

		while (iterator.hasNext()) {
			ImageView imageView = (ImageView) iterator.next();
			imageView.setImageResource(ResourceUtil.getResId(
					((Context) activityRef.get()), "drawable", "im_dot_unselect"));
			dotContainer.addView(imageView);
		}

		viewPager.setOnPageChangeListener(pageChangeListener);

		((ImageView) dotViews.get(currentPage)).setImageResource(ResourceUtil
				.getResId(((Context) activityRef.get()), "drawable", "im_dot_select"));

		viewPager.setCurrentItem(currentPage);
	}

	/**
	 * Detaches the adapter, page views, dots and listener; pageCache and the bitmap cache are left
	 * untouched.
	 */
	public final void release() {
		viewPager.setAdapter(null);
		viewPager.removeAllViews();
		dotContainer.removeAllViews();
		viewPager.setOnPageChangeListener(null);
		
	}

	private PageHolder createPage(int pageIndex) {
		int position = pageIndex * 21;
		PageHolder pageHolder = new PageHolder();
		LayoutInflater layoutInflater = LayoutInflater
				.from((Context) activityRef.get());
		
		View pageView = layoutInflater.inflate(ResourceUtil.getResId(
				((Context) activityRef.get()), "layout",
				"im_emotion_pager_classical_item"), null);
		
		pageHolder.buttons = new ArrayList();
		// Finds buttons emo_1 to emo_21 by resource name, so the layout must define all 21 of
		// these ids.
		for (int i = 0; i < 21; i++) {
			ImageButton imageButton = (ImageButton) pageView
					.findViewById(((Activity) activityRef.get()).getResources()
							.getIdentifier("emo_" + (i + 1), "id",
									((Activity) activityRef.get())
											.getPackageName()));
			imageButton.setOnClickListener(this);
			// The tag holds the global index as text: on page 2 the third button (i = 2) gets
			// "44", which onClick turns back into a key.
			imageButton.setTag(String.valueOf(position + i));
			pageHolder.buttons.add(imageButton);
		}
		pageHolder.pageView = pageView;
		
		return pageHolder;
	}

	/**
	 * Cache-first fill of one page's buttons; a miss decodes the first GIF frame and falls back to
	 * GifCacheLoader.loadGifBitmap, storing the result in the shared cache. end is start + 21,
	 * clipped to the table size on the last page.
	 */
	private synchronized void loadBitmaps(int start, int end,PageHolder pageHolder) {
		int position;
		if (GifCacheLoader.faceImageCache.size() < 61) {
			for (int i = start; i < end; i++) {
				String key = (String) emotionNames.get(emotionKeys.get(i));
				Bitmap bitmap = (Bitmap) GifCacheLoader.faceImageCache.get(key);
				if(bitmap != null){//直接从内存取
					if (pageHolder != null) {
						ImageButton imageButton = (ImageButton) pageHolder.buttons
								.get(i - start);
						imageButton.setImageBitmap(bitmap);
					}
				}else{//从本地文件加载
					FileInputStream fileInputStream = null;
					try {
						fileInputStream = new FileInputStream(new File(
								ImageFileUtils.getGifDir(), key));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					GifDecoder gifDecoder = new GifDecoder();
					// Only the first frame is decoded, giving a static image for the button.
					gifDecoder.setSingleFrame(true);
					
					position = i - start;
					int state = gifDecoder.read(fileInputStream);
					if (state == GifDecoder.STATUS_OK) {
						bitmap = gifDecoder.getImage();
						if (pageHolder != null) {
							ImageButton imageButton = (ImageButton) pageHolder.buttons
									.get(position);
							imageButton.setImageBitmap(bitmap);
						}

						// The first decoded frame sets the shared size that EmoticonSpanner uses
						// as the bounds of every span.
						if (GifCacheLoader.bitmapHeight == 0) {
							GifCacheLoader.bitmapHeight = bitmap.getHeight();
							GifCacheLoader.bitmapWidth = bitmap.getWidth();
						}
						GifCacheLoader.faceImageCache.put(key, bitmap);
					} else {
						
						// If the fallback throws, this button keeps its previous image and nothing
						// is cached for the key.
						try {
							Bitmap bitmap2 = GifCacheLoader.loadGifBitmap(key);
							if (pageHolder != null) {
								ImageButton imageButton = (ImageButton) pageHolder.buttons
										.get(position);
								imageButton.setImageBitmap(bitmap2);
							}

							GifCacheLoader.faceImageCache.put(key, bitmap2);
						} catch (Exception ex) {

						}
					}
				}
				
				
			}
		}else{
			//先从内存读取本地文件
			for (int i = start; i < end; i++) {
				String key = (String) emotionNames.get(emotionKeys.get(i));
				Bitmap bitmap = (Bitmap) GifCacheLoader.faceImageCache.get(key);
				position = i - start;
				// A null holder ends this cache-only pass at once, whereas the branch above still
				// fills the cache for a null holder.
				if (pageHolder == null) {
					break;
				}

				ImageButton imageButton = (ImageButton) pageHolder.buttons
						.get(position);
				imageButton.setImageBitmap(bitmap);

			}
		}
		

	}

	@Override
	public final void onClick(View view) {
		// Buttons carry their global index as the tag; a null tag sends nothing.
		String emotionKey = (String) view.getTag();
		if (emotionKey != null) {
			try {
				Object key = emotionKeys.get(Integer
						.parseInt(emotionKey));
				
				// The message object is the emoticon key from emotionKeys, not the index.
				Message msg = handler.obtainMessage(ChatView.MSG_SEND_CLASSICAL_EMOTION,
						key);
				msg.sendToTarget();
			} catch (Exception ex) {
				// Any failure, such as a tag that is not a number, drops the click silently.
				return;
			}

		}
	}

	public final class PageChangeListener implements ViewPager.OnPageChangeListener {

		public final void onPageScrollStateChanged(int state) {

		}

		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		public final void onPageSelected(int pageIndex) {
			
			// Indexes outside the range of the dots are ignored.
			if ((pageIndex < 0) || (pageIndex > (dotViews.size() - 1))) {
				return;
			}

			currentPage = pageIndex;

			ImageView centerImageView = (ImageView) EmoticonPanel.this.dotViews
					.get(pageIndex);
			ImageView leftImageView;
			if (pageIndex > 0) {
				leftImageView = (ImageView) EmoticonPanel.this.dotViews
						.get(pageIndex - 1);
			} else {
				leftImageView = null;
			}
			ImageView rightImageView;
			if (pageIndex < (EmoticonPanel.this.dotViews.size() - 1)) {
				rightImageView = (ImageView) EmoticonPanel.this.dotViews
						.get(pageIndex + 1);
			} else {
				rightImageView = null;
			}
			centerImageView.setImageResource(ResourceUtil.getResId(
					((Context) EmoticonPanel.this.activityRef.get()),
					"drawable", "im_dot_select"));
			
			// Only the two neighbouring dots are reset, which clears the old dot when the move was
			// a single page.
			if (leftImageView != null) {
				leftImageView.setImageResource(ResourceUtil
						.getResId(((Context) EmoticonPanel.this.activityRef
								.get()), "drawable", "im_dot_unselect"));
				
			}
			if (rightImageView != null) {
				rightImageView.setImageResource(ResourceUtil
						.getResId(((Context) EmoticonPanel.this.activityRef
								.get()), "drawable", "im_dot_unselect"));
			}
		}
	}

}
