// Stand-in for Google Play services' Wearable data layer (in-process, for running under Robolectric).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class NodeClient {
    NodeClient() { }

    /**
     * Already complete here, holding a snapshot of the host's peers.
     */
    public Task<List<Node>> getConnectedNodes() {
        synchronized (WearableHost.class) {
            return Tasks.forResult(new ArrayList<>(WearableHost.sPeers));
        }
    }

    public Task<Node> getLocalNode() {
        synchronized (WearableHost.class) {
            return Tasks.forResult(WearableHost.sLocalNode);
        }
    }
}
