package com.google.android.libraries.ads.mobile.sdk.initialization;

/**
 * Stand-in for the mobile ads SDK's adapter state (not served here; the stand-in has no adapter).
 */
public interface AdapterStatus {

    enum InitializationState { NOT_READY, READY }

    InitializationState getInitializationState();

    String getDescription();

    int getLatency();
}
