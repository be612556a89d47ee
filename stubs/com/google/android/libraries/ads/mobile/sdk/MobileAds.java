package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

import java.util.Collections;

/**
 * Stand-in for the mobile ads SDK (not served here): initialization completes at once with no
 * mediation adapter.
 */
public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, InitializationConfig config,
                                  OnAdapterInitializationCompleteListener listener) {
        // Calls back before initialize returns, on the caller's thread, whereas the ads SDK
        // reports completion later.
        listener.onAdapterInitializationComplete(new InitializationStatus(Collections.emptyMap()));
    }
}
