package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (not served here): nothing leaves the device. It keeps the
 * events logged while collection is enabled, and the collection flag.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private final List<String> mLoggedEvents = new ArrayList<>();
    private boolean mCollectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Any name is kept here, whereas Firebase Analytics drops events whose names are invalid or
     * reserved.
     */
    public void logEvent(String name, Bundle params) {
        if (mCollectionEnabled) {
            mLoggedEvents.add(name + (params == null ? "" : " " + params));
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }
}
