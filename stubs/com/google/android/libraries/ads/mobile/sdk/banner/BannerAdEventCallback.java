package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;

/**
 * Stand-in for the mobile ads SDK's banner event callback (not served here).
 */
public interface BannerAdEventCallback {

    void onAdImpression();

    void onAdClicked();

    void onAdShowedFullScreenContent();

    void onAdDismissedFullScreenContent();

    void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError);
}
