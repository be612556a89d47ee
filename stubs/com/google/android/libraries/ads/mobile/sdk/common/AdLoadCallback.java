package com.google.android.libraries.ads.mobile.sdk.common;

/**
 * Stand-in for the mobile ads SDK's load callback (not served here).
 */
public interface AdLoadCallback<T> {

    void onAdLoaded(T ad);

    void onAdFailedToLoad(LoadAdError loadAdError);
}
