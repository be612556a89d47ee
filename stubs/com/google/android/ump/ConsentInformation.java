package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the consent service (UMP is not served here): the consent information update
 * succeeds, consent is not required and no form is available.
 */
public class ConsentInformation {

    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private int mConsentStatus = ConsentStatus.UNKNOWN;

    ConsentInformation() {
    }

    /**
     * Ignores params and failureListener and always succeeds with NOT_REQUIRED, whereas the UMP
     * SDK asks a server. runOnUiThread runs the listener at once when called on the UI thread.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        mConsentStatus = ConsentStatus.NOT_REQUIRED;
        activity.runOnUiThread(successListener::onConsentInfoUpdateSuccess);
    }

    public boolean isConsentFormAvailable() {
        return false;
    }

    public int getConsentStatus() {
        return mConsentStatus;
    }

    public void reset() {
        mConsentStatus = ConsentStatus.UNKNOWN;
    }
}
