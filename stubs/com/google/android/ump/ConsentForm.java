package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the consent SDK's form (UMP is not served here; the stand-in never has a form).
 */
public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
