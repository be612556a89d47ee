package com.google.android.ump;

/**
 * Stand-in for the consent SDK's form error (UMP is not served here).
 */
public class FormError {

    private final int mErrorCode;
    private final String mMessage;

    public FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    @Override
    public String toString() {
        return mErrorCode + ": " + mMessage;
    }
}
