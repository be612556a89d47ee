// Stand-in for Google Play services' Wearable data layer (in-process, for running under Robolectric).
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private static final DataClient DATA_CLIENT = new DataClient();
    private static final MessageClient MESSAGE_CLIENT = new MessageClient();
    private static final NodeClient NODE_CLIENT = new NodeClient();
    private static final CapabilityClient CAPABILITY_CLIENT = new CapabilityClient();

    private Wearable() { }

    /**
     * The context is ignored and every caller shares one client, whereas Play services builds a
     * new client on each call.
     */
    public static DataClient getDataClient(Context context) {
        return DATA_CLIENT;
    }

    public static MessageClient getMessageClient(Context context) {
        return MESSAGE_CLIENT;
    }

    public static NodeClient getNodeClient(Context context) {
        return NODE_CLIENT;
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return CAPABILITY_CLIENT;
    }
}
