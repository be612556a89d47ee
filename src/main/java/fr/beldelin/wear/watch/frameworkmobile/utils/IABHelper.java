/*
 * Runs the User Messaging Platform consent flow for one activity. checkConsentFormAvailable
 * requests a consent-information update; on success, if a form is available, loadForm loads it and
 * keeps it only while consent status is REQUIRED, showing it at once when immediateDisplay is set.
 * showConsentForm shows the kept form, and on dismissal clears it and loads a new one with
 * immediate display. The form and consent information are static, so every instance shares them,
 * while each instance keeps its own activity; resetConsent depends on checkConsentFormAvailable
 * having set the consent information first.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import fr.beldelin.wear.watch.framework.utils.Logger;

public class IABHelper {

    private static final String TAG = "IABHelper";

    /**
     * Shared by every instance; set only when a loaded form arrives while status is REQUIRED, and
     * cleared when the form is dismissed.
     */
    private static ConsentForm mConsentForm;
    /**
     * Assigned by checkConsentFormAvailable and read by resetConsent and by every callback.
     */
    private static ConsentInformation consentInformation;
    private final Activity mActivity;

    /**
     * Controls only the load started by checkConsentFormAvailable; the reload after a dismissal
     * always shows immediately.
     */
    private final boolean mImmediateDisplay;

    public IABHelper(Activity activity, boolean immediateDisplay) {
        this.mActivity = activity;
        this.mImmediateDisplay = immediateDisplay;
    }

    /**
     * Clears the consent state the platform keeps for this app, so the next update reports consent
     * as not yet given.
     */
    public void resetConsent() {
        consentInformation.reset();
    }

    public void checkConsentFormAvailable() {
        // Set tag for underage of consent. false means users are not underage.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(mActivity);
        consentInformation.requestConsentInfoUpdate(
                mActivity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {

                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        Logger.d(TAG, "onConsentInfoUpdateSuccess");
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.isConsentFormAvailable()) {
                            Logger.d(TAG, "onConsentInfoUpdateSuccess: consent form available");
                            loadForm(mImmediateDisplay);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {

                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {

                        // A failed update is only logged; no form is loaded and mConsentForm keeps
                        // its previous value.
                        Logger.d(TAG, "onConsentInfoUpdateFailure: formError = "+formError);
                    }
                });
    }

    public void showConsentForm() {
        // Shows the loaded consent form, if any.
        if (mConsentForm != null) {
            mConsentForm.show(
                    mActivity,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            Logger.d(TAG, "onConsentFormDismissed: formError = "+formError);
                            // Handle dismissal by reloading form.
                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                Logger.d(TAG, "onConsentFormDismissed: ConsentStatus = OBTAINED !");
                            } else {
                                Logger.d(TAG, "onConsentFormDismissed: ConsentStatus = " + consentInformation.getConsentStatus());
                            }
                            // Cleared before reloading, so hasConsentForm returns false until a
                            // new form is loaded while status is still REQUIRED.
                            mConsentForm = null;
                            // If consent is still REQUIRED after dismissal, the new form is shown
                            // straight away; once consent is OBTAINED, the loaded form is
                            // discarded.
                            loadForm(true);
                        }
                    });
        }
    }

    private void loadForm(boolean showImmediate) {
        UserMessagingPlatform.loadConsentForm(
                mActivity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        Logger.d(TAG, "onConsentFormLoadSuccess: ConsentStatus = "+consentInformation.getConsentStatus());

                        // Any status other than REQUIRED, such as OBTAINED, discards the loaded
                        // form, leaving mConsentForm null and nothing to show.
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            mConsentForm = consentForm;
                            if (showImmediate) {
                                showConsentForm();
                            }
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // A load failure is only logged; the user sees no form.
                        Logger.d(TAG, "onConsentFormLoadFailure: formError = "+formError);
                    }
                });
    }

    public boolean hasConsentForm() {
        return mConsentForm != null;
    }
}
