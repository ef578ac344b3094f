/*
 * Base list adapter for chat rows. It keeps the row display settings, the inflater and a map of
 * photo positions that subclasses use when they build views. When built with an Activity, the
 * constructor reads the screen width and sets the shared image limits to half that width, capped
 * at 500. computeScale then uses those limits to shrink oversized images. touchListener passes
 * each press-down to the chat view's callback without consuming the event.
 */
package imsdk.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import imsdk.emoticon.EmoticonSpanner;
import imsdk.chatview.ChatView.OnChatViewTouchListener;
import imsdk.views.IMChatView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base adapter for the chat message lists. The image size limits are static, so every adapter instance
 * shares them.
 */
public abstract class ChatImageAdapter extends BaseAdapter {
	/**
	 * Both start at 200 and stay there until an adapter is constructed with an Activity context.
	 * Being static, the most recently constructed adapter sets the limits for all instances.
	 */
	protected static int maxWidth = 200;
	protected static int maxHeight = 200;
	
	/* dependencies */
	protected EmoticonSpanner emoticonSpanner;
	protected ArrayList<Integer> items;
	protected boolean userNameVisible;
	protected boolean userMainPhotoVisible;
	protected int userMainPhotoCornerRadius;
	protected LayoutInflater inflater;
	protected Context context;
	/**
	 * Returning false leaves the event unconsumed, so the row's own click and long-press handling
	 * still runs. Only ACTION_DOWN is reported, and only when a callback was supplied.
	 */
	protected View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && ChatImageAdapter.this.touchCallback != null) {
				ChatImageAdapter.this.touchCallback.onTouched(view);
			}

			return false;
		}
	};
	protected OnChatViewTouchListener touchCallback;
	protected IMChatView.OnHeadPhotoClickListener headPhotoListener;
	
	protected PopupWindow popupWindow;
	protected IMChatView chatView;
	protected View imagePopupView;
	/**
	 * Starts at -1, which is outside any valid list position.
	 */
	protected int selectedPosition = -1;
	protected Handler handler = new Handler();

	protected AnimationDrawable playingAnimation;

	public HashMap photoPositions;

	public ChatImageAdapter(Context context, EmoticonSpanner emoticonSpanner, ArrayList<Integer> items, boolean userNameVisible, boolean userMainPhotoVisible, int userMainPhotoCornerRadius, OnChatViewTouchListener touchCallback) {
		// With a null context, only an error is logged and every field stays unset, including
		// photoPositions, items and inflater.
		if (context != null) {
			if (context instanceof Activity) {
				// 区分最大能显示的图片像素
				WindowManager wm = ((Activity) context).getWindowManager();
				// The point is seeded with the current limits. If reflection fails with anything
				// other than NoSuchMethodException, size.x keeps the old maxWidth, so a limit of
				// 200 would become 100.
				Point size = new Point(ChatImageAdapter.maxWidth, ChatImageAdapter.maxHeight);
				Display display = wm.getDefaultDisplay();
				ChatImageAdapter.readDisplaySize(display, size);
				int deviceWidth = size.x;

				// The limit is square and based on width only: a 720 px wide screen gives 360 ×
				// 360, and a 1080 px screen gives 540, which is capped to 500.
				ChatImageAdapter.maxWidth = ChatImageAdapter.maxHeight = deviceWidth / 2;
				if (ChatImageAdapter.maxWidth > 500) {
					ChatImageAdapter.maxWidth = ChatImageAdapter.maxHeight = 500;
				}
			}

			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.emoticonSpanner = emoticonSpanner;
			this.userNameVisible = userNameVisible;
			this.userMainPhotoVisible = userMainPhotoVisible;
			this.userMainPhotoCornerRadius = userMainPhotoCornerRadius;
			this.items = items;
			this.touchCallback = touchCallback;
			this.photoPositions = new HashMap();
		}
		else {
			Log.e("im", "context == null");
		}
	}
	
	public final void setUserNameVisible(boolean visible) {
		this.userNameVisible = visible;
	}
	
	public final void setUserMainPhotoVisible(boolean visible) {
		this.userMainPhotoVisible = visible;
	}
	
	public final void setUserMainPhotoCornerRadius(int radius) {
		this.userMainPhotoCornerRadius = radius;
	}
	
	public final void setHeadPhotoClickListener(IMChatView.OnHeadPhotoClickListener listener) {
		this.headPhotoListener = listener;
	}

	/**
	 * The row id is simply its position.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns a factor of at most 1, so images are never enlarged. The smaller of the two ratios
	 * is used so that both sides fit. For example, an 800×400 image with a 360 limit gives a width
	 * ratio of 0.45 and a height ratio of 0.9, so the result is 0.45. A limit of 0 or less leaves
	 * that side unconstrained.
	 */
	protected static float computeScale(int width, int height) {
		int limitWidth = ChatImageAdapter.maxWidth;
		int limitHeight = ChatImageAdapter.maxHeight;
		float widthScale = 1.0f;
		float heightScale = 1.0f;

		if (limitWidth > 0 && width > limitWidth) {
			widthScale = limitWidth / (float) width;
		}
		
		if (limitHeight > 0 && height > limitHeight) {
			heightScale = limitHeight / (float) height;
		}

		return Math.min(heightScale, widthScale);
	}

	/**
	 * Calls Display.getSize(Point) through reflection. If the method does not exist, it falls back
	 * to getWidth and getHeight. Every other failure is printed and leaves size unchanged.
	 */
	private static void readDisplaySize(Display display, Point size) {
		try {
			Class pointClass = Class.forName("android.graphics.Point");
			Method method = Display.class.getMethod("getSize", pointClass);
			method.invoke(display, size);
		}
		catch (NoSuchMethodException e) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	public static void resetImageSize() {
	}
}
