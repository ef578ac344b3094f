package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the chat screen. It reports its size changes, so the chat view learns the soft
 * keyboard's height from the height it loses when the keyboard opens.
 */
public class IMResizeLayout extends LinearLayout {
	public interface OnResizeListener {
		/** New width and height, then the old ones (0 before the first layout). */
		void OnResize(int l, int t, int oldl, int oldt);
	}

	private OnResizeListener mOnResizeListener;

	public IMResizeLayout(Context context) {
		super(context);
	}

	public IMResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mOnResizeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// One listener at a time: setting another replaces it, and null stops the reports.
		if (mOnResizeListener != null) {
			// Example: a root 1800 px tall that shrinks to 1100 when the keyboard opens gives a
			// keyboard of 700 px.
			mOnResizeListener.OnResize(w, h, oldw, oldh);
		}
	}
}
