// Stand-in for Google Play services' Wearable data layer (in-process, for running under Robolectric).
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    /** Never null: a message sent with no payload has an empty one. */
    byte[] getData();

    String getSourceNodeId();
}
