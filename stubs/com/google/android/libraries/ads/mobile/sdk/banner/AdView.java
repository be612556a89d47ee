package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/**
 * Stand-in for the mobile ads SDK's banner view (not served here): no ad is served, so every load
 * fails with "no fill".
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        // The failure arrives before loadAd returns, whereas the ads SDK reports load results
        // asynchronously.
        callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill."));
    }

    public void destroy() {
        removeAllViews();
    }
}
