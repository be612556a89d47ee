package com.google.android.wearable.playstore;

import android.content.Context;

/**
 * Stand-in for the Wear support library's PlayStoreAvailability (not served here): answers the
 * value the host sets (a phone with the Play Store unless told otherwise).
 */
public class PlayStoreAvailability {
    public static final int PLAY_STORE_ON_PHONE_AVAILABLE = 0;
    public static final int PLAY_STORE_ON_PHONE_UNAVAILABLE = 2;

    private static int sOnPhone = PLAY_STORE_ON_PHONE_AVAILABLE;

    public static int getPlayStoreAvailabilityOnPhone(Context context) {
        return sOnPhone;
    }

    /** Host side: the answer for the paired phone (PLAY_STORE_ON_PHONE_UNAVAILABLE for an iPhone). */
    public static void setPlayStoreAvailabilityOnPhone(int value) {
        sOnPhone = value;
    }
}
