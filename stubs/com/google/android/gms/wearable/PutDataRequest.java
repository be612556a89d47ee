// Stand-in for Google Play services' Wearable data layer (in-process, for running under Robolectric).
package com.google.android.gms.wearable;

public class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";

    final String mPath;
    final byte[] mData;

    PutDataRequest(String path, byte[] data) {
        mPath = path;
        mData = data;
    }
}
