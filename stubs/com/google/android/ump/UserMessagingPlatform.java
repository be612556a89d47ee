package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for the consent SDK's entry point (UMP is not served here): one consent information,
 * and no consent form to load.
 */
public final class UserMessagingPlatform {

    private static final ConsentInformation sConsentInformation = new ConsentInformation();

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return sConsentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        // Fails before returning, on the caller's thread, whereas the UMP SDK loads a form
        // asynchronously.
        failureListener.onConsentFormLoadFailure(new FormError(1, "No available form"));
    }
}
