package imsdk.widget;

import am.imsdk.model.serverfile.image.IMImagesMgr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 */
public class RoundedImageView2 extends ImageView {

    /**
     * Screen density, used to turn corner radius units into pixels.
     */
    private final float mDensity = getContext().getResources()
            .getDisplayMetrics().density;

    private float mRoundness;
    private String mFileID;

    public RoundedImageView2(Context context) {
        super(context);
        init();
    }

    public RoundedImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws the image offscreen into target, then composites it into a rounded-rect mask with
        // SRC_IN. Two full-size ARGB bitmaps are allocated on every draw; a view with no area
        // draws nothing, as createBitmap takes no zero width or height.
        int width = getWidth(), height = getHeight();
        if (width == 0 || height == 0)
            return;
        Bitmap mask = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Bitmap target = Bitmap.createBitmap(width, height, Config.ARGB_8888);

        Canvas maskCanvas = new Canvas(mask);
        Canvas targetCanvas = new Canvas(target);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        super.draw(targetCanvas);

        maskCanvas.drawARGB(0, 0, 0, 0);
        maskCanvas.drawRoundRect(new RectF(0, 0, width, height), mRoundness,
                mRoundness, paint);

        // SRC_IN keeps target pixels only where the mask rect is opaque, which cuts off the
        // corners.
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        maskCanvas.drawBitmap(target, 0, 0, paint);
        canvas.drawBitmap(mask, 0, 0, new Paint());
    }

    /**
     * Reverses the density scaling and the 0.9 division, so after setCornerRadius(45) this
     * returns 45.
     */
    public float getCornerRadius() {
        return mRoundness / mDensity * 0.9f;
    }

    /**
     * Input is clamped to 0..90 and divided by 0.9 before density scaling. For example, 45 at
     * density 2 gives 45 / 0.9 * 2 = 100 px.
     */
    public void setCornerRadius(float radius) {
        if (radius >= 90)
            radius = 90;
        if (radius <= 0)
            radius = 0;
        radius = radius / 0.9f;
        mRoundness = radius * mDensity;
    }

    private void init() {
        setCornerRadius(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The thumbnail is requested at the new view size; a file set before the view had a size
        // is loaded here.
        if (mFileID != null && mFileID.length() > 0) {
            setImageBitmap(IMImagesMgr.getInstance()
                    .getThumbnail(mFileID, w, h).getBitmap());
        }
    }

    /**
     * A view that already has its size, such as a recycled list row, gets no onSizeChanged again:
     * the earlier file's image is dropped and the new one loaded here.
     */
    public void setFileID(String fileID) {
        this.mFileID = fileID;
        setImageBitmap(null);
        if (getWidth() > 0 && getHeight() > 0 && fileID != null && fileID.length() > 0) {
            setImageBitmap(IMImagesMgr.getInstance()
                    .getThumbnail(fileID, getWidth(), getHeight()).getBitmap());
        }
    }
}
