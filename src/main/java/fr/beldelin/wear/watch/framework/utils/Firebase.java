/*
 * Wraps Firebase Analytics and Crashlytics behind one shared object that is created lazily. The
 * analytics client comes from the application instance on the first getInstance call, so the
 * application must exist by then. logEvent checks the application's usage-collection setting
 * before each send, while the two setters switch collection on or off at the SDK level.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.beldelin.wear.watch.framework.AbstractApplication;

public class Firebase {

    private static final String TAG = "Firebase";

    private static Firebase instance = null;
    private final FirebaseAnalytics mFirebaseAnalytics;

    private Firebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AbstractApplication.getInstance());
    }

    public static Firebase getInstance() {
        if (instance == null) {
            instance = new Firebase();
        }

        return instance;
    }

    public void logEvent(String type, String name) {
        Logger.d(TAG, "logEvent: " + type + " " + name);

        // Returns before the bundle is built, so when usage collection is off nothing is sent and
        // the second debug line is skipped.
        if (!AbstractApplication.getInstance().canCollectUsage()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", type);
        bundle.putString("item_id", name);
        // The call passes the type as content_type and the name as item_id.
        mFirebaseAnalytics.logEvent("select_content", bundle);

        Logger.d(TAG, "logEvent: " + type + " " + name + " sent");
    }

    public void setCrashlytics(boolean crashlytics) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(crashlytics);
    }

    public void setAnalytics(boolean analytics) {
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(analytics);
    }
}
