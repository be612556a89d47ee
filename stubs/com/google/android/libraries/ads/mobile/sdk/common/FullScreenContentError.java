package com.google.android.libraries.ads.mobile.sdk.common;

/**
 * Stand-in for the mobile ads SDK's full screen content error (not served here).
 */
public class FullScreenContentError {

    private final String mMessage;

    public FullScreenContentError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
