package imsdk.storage;

import android.content.Context;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class DimenUtils {

    private DimenUtils() {
    }

    /** Converts density-independent pixels to pixels, rounded: 208 dp at density 1.5 is 312 px. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
