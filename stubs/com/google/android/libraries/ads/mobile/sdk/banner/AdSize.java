package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;

/**
 * Stand-in for the mobile ads SDK's banner size (not served here): width and height in dp.
 */
public class AdSize {

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static AdSize getLargeAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Context ignored: the height is width / 6 held within 50..90, so 360 gives 60.
        return new AdSize(width, Math.max(50, Math.min(90, width / 6)));
    }
}
