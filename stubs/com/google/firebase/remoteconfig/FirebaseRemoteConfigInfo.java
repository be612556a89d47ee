package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's fetch information (firebase-config is not served here).
 */
public interface FirebaseRemoteConfigInfo {

    long getFetchTimeMillis();

    int getLastFetchStatus();
}
