package com.google.android.libraries.ads.mobile.sdk.banner;

/**
 * Stand-in for the mobile ads SDK's loaded banner (not served here; the stand-in never loads one).
 */
public interface BannerAd {

    void setBannerAdRefreshCallback(BannerAdRefreshCallback callback);

    void setAdEventCallback(BannerAdEventCallback callback);
}
