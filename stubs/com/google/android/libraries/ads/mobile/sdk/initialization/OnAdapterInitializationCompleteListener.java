package com.google.android.libraries.ads.mobile.sdk.initialization;

/**
 * Stand-in for the mobile ads SDK's initialization callback (not served here).
 */
public interface OnAdapterInitializationCompleteListener {
    void onAdapterInitializationComplete(InitializationStatus status);
}
