package com.google.android.libraries.ads.mobile.sdk.initialization;

import java.util.Map;

/**
 * Stand-in for the mobile ads SDK's initialization result (not served here): the adapters' states.
 */
public class InitializationStatus {

    private final Map<String, AdapterStatus> mAdapterStatusMap;

    public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap) {
        mAdapterStatusMap = adapterStatusMap;
    }

    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return mAdapterStatusMap;
    }
}
