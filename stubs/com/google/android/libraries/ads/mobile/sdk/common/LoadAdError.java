package com.google.android.libraries.ads.mobile.sdk.common;

/**
 * Stand-in for the mobile ads SDK's load error (not served here).
 */
public class LoadAdError {

    public static final int ERROR_CODE_NO_FILL = 3;

    private final int mCode;
    private final String mMessage;

    public LoadAdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return mCode + " " + mMessage;
    }
}
