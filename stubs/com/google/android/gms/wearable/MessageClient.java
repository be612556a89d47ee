// Stand-in for Google Play services' Wearable data layer (in-process, for running under Robolectric).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    /** The device's status code for a send to a node that isn't connected. */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    MessageClient() { }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        synchronized (WearableHost.class) {
            if (!WearableHost.sMessageListeners.contains(listener)) {
                WearableHost.sMessageListeners.add(listener);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        synchronized (WearableHost.class) {
            return Tasks.forResult(WearableHost.sMessageListeners.remove(listener));
        }
    }

    /** Puts the message in the outbox the host reads; the result is its request id. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        synchronized (WearableHost.class) {
            if (WearableHost.peer(nodeId) == null) {
                return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED)));
            }
            WearableHost.sOutbox.add(new WearableHost.SentMessage(nodeId, path, data == null ? new byte[0] : data.clone()));
            return Tasks.forResult(WearableHost.sNextRequestId++);
        }
    }
}
