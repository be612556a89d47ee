/*
 * Converts density-independent pixels to whole pixels, rounding: 1.3 dp at density 2 gives 2.6, so
 * 3.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.content.Context;

public class DrawingUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
