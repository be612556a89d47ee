package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/**
 * Stand-in for the mobile ads SDK's banner refresh callback (not served here).
 */
public interface BannerAdRefreshCallback {

    void onAdRefreshed();

    void onAdFailedToRefresh(LoadAdError loadAdError);
}
