package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Full-screen view of a chat photo, shown in the popup of layout im_chatview_image; the whole
 * photo is fitted into the screen and centred.
 */
public class IMChatImageView extends ImageView {
	public IMChatImageView(Context context) {
		super(context);
		// Set after super in every constructor, so it also overrides any scaleType given in the
		// layout XML.
		setScaleType(ScaleType.FIT_CENTER);
	}

	public IMChatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public IMChatImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
