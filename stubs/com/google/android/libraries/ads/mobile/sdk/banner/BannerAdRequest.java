package com.google.android.libraries.ads.mobile.sdk.banner;

/**
 * Stand-in for the mobile ads SDK's banner request (not served here): ad unit and size.
 */
public class BannerAdRequest {

    private final String mAdUnitId;
    private final AdSize mAdSize;

    private BannerAdRequest(String adUnitId, AdSize adSize) {
        mAdUnitId = adUnitId;
        mAdSize = adSize;
    }

    public static class Builder {
        private final String mAdUnitId;
        private final AdSize mAdSize;

        public Builder(String adUnitId, AdSize adSize) {
            mAdUnitId = adUnitId;
            mAdSize = adSize;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(mAdUnitId, mAdSize);
        }
    }
}
