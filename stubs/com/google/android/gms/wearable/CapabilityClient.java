// Stand-in for Google Play services' Wearable data layer (in-process, for running under Robolectric).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    CapabilityClient() { }

    /** The connected peers advertising the capability (here every known peer is reachable, so both filters agree). */
    public Task<CapabilityInfo> getCapability(final String name, int filter) {
        final Set<Node> nodes = new HashSet<>();
        synchronized (WearableHost.class) {
            for (WearableHost.NodeImpl node : WearableHost.sPeers) {
                if (node.mCapabilities.contains(name)) {
                    nodes.add(node);
                }
            }
        }
        return Tasks.forResult(new CapabilityInfo() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Set<Node> getNodes() {
                return nodes;
            }
        });
    }
}
