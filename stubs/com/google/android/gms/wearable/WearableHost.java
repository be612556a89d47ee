// Stand-in for Google Play services' Wearable data layer (in-process, for running under Robolectric).
// Host hooks: the host's part of a run or test sets the local node and the connected peers (with
// their capabilities), reads the messages sent to peers, delivers messages from a peer and reads
// or writes stored data items. Listeners and Task callbacks run on the main looper: idle it.
// reset() (called by ResetStatePlugin before each test) empties everything.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WearableHost {

    /** A message the app sent to a peer node; data is never null. */
    public static final class SentMessage {
        public final String nodeId;
        public final String path;
        public final byte[] data;

        SentMessage(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }

        @Override
        public String toString() {
            return nodeId + path + " (" + data.length + " bytes)";
        }
    }

    static Node sLocalNode;
    static final List<NodeImpl> sPeers = new ArrayList<>();
    /** Keyed by node id + path. */
    static final Map<String, DataItem> sItems = new HashMap<>();
    static final List<DataClient.OnDataChangedListener> sDataListeners = new ArrayList<>();
    static final List<MessageClient.OnMessageReceivedListener> sMessageListeners = new ArrayList<>();
    static final List<SentMessage> sOutbox = new ArrayList<>();
    static int sNextRequestId;

    static {
        reset();
    }

    private WearableHost() { }

    public static synchronized void reset() {
        sLocalNode = new NodeImpl("local", "This device");
        sPeers.clear();
        sItems.clear();
        sDataListeners.clear();
        sMessageListeners.clear();
        sOutbox.clear();
        sNextRequestId = 1;
    }

    public static synchronized void setLocalNode(String id, String displayName) {
        sLocalNode = new NodeImpl(id, displayName);
    }

    /** Connects a peer node (e.g. the watch seen from the phone) that advertises the given capabilities. */
    public static synchronized void addConnectedNode(String id, String displayName, String... capabilities) {
        NodeImpl node = new NodeImpl(id, displayName);
        node.mCapabilities.addAll(Arrays.asList(capabilities));
        sPeers.add(node);
    }

    public static synchronized List<SentMessage> getSentMessages() {
        return new ArrayList<>(sOutbox);
    }

    public static synchronized void clearSentMessages() {
        sOutbox.clear();
    }

    /** Delivers a message from a peer node to every registered message listener (running listener services included). */
    public static synchronized void deliverMessage(String sourceNodeId, String path, byte[] data) {
        final MessageEvent event = new MessageEventImpl(sourceNodeId, path, data == null ? new byte[0] : data.clone());
        for (final MessageClient.OnMessageReceivedListener listener : new ArrayList<>(sMessageListeners)) {
            onMain(() -> {
                if (isRegistered(sMessageListeners, listener)) {
                    listener.onMessageReceived(event);
                }
            });
        }
    }

    /** The DataMap of the local node's item at path, or null if there is none. */
    public static synchronized DataMap getDataMap(String path) {
        DataItem item = sItems.get(key(uri(sLocalNode.getId(), path)));
        return item == null ? null : DataMap.fromByteArray(item.getData());
    }

    /** Stores an item as written by the given node (a peer's synced item, or the local one) and notifies. */
    public static DataItem putDataMap(String nodeId, String path, DataMap map) {
        return store(uri(nodeId, path), map.toByteArray());
    }

    static synchronized DataItem store(Uri uri, byte[] data) {
        DataItemImpl item = new DataItemImpl(uri, data.clone());
        DataItem old = sItems.put(key(uri), item);
        // As on the device, writing the same data again raises no change event.
        if (old == null || !Arrays.equals(old.getData(), data)) {
            final DataEvent event = new DataEventImpl(DataEvent.TYPE_CHANGED, item);
            for (final DataClient.OnDataChangedListener listener : new ArrayList<>(sDataListeners)) {
                onMain(() -> {
                    if (isRegistered(sDataListeners, listener)) {
                        listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
                    }
                });
            }
        }
        return item;
    }

    static synchronized DataItem find(Uri uri) {
        return sItems.get(key(uri));
    }

    static synchronized NodeImpl peer(String id) {
        for (NodeImpl node : sPeers) {
            if (node.getId().equals(id)) {
                return node;
            }
        }
        return null;
    }

    static Uri uri(String nodeId, String path) {
        return new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).authority(nodeId).path(path).build();
    }

    private static String key(Uri uri) {
        return uri.getAuthority() + uri.getPath();
    }

    private static <T> boolean isRegistered(List<T> listeners, T listener) {
        synchronized (WearableHost.class) {
            return listeners.contains(listener);
        }
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static final class NodeImpl implements Node {
        private final String mId;
        private final String mName;
        final Set<String> mCapabilities = new HashSet<>();

        NodeImpl(String id, String name) {
            mId = id;
            mName = name;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getDisplayName() {
            return mName;
        }

        /**
         * Every node counts as nearby in this stub, whereas on a device a node reached only
         * through the cloud gives false.
         */
        @Override
        public boolean isNearby() {
            return true;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Node && mId.equals(((Node) o).getId());
        }

        @Override
        public int hashCode() {
            return mId.hashCode();
        }

        @Override
        public String toString() {
            return "Node{" + mId + ", " + mName + "}";
        }
    }

    private static final class DataItemImpl implements DataItem {
        private final Uri mUri;
        private final byte[] mData;

        DataItemImpl(Uri uri, byte[] data) {
            mUri = uri;
            mData = data;
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public byte[] getData() {
            return mData;
        }
    }

    private static final class DataEventImpl implements DataEvent {
        private final int mType;
        private final DataItem mItem;

        DataEventImpl(int type, DataItem item) {
            mType = type;
            mItem = item;
        }

        @Override
        public int getType() {
            return mType;
        }

        @Override
        public DataItem getDataItem() {
            return mItem;
        }
    }

    private static final class MessageEventImpl implements MessageEvent {
        private final String mSource;
        private final String mPath;
        private final byte[] mData;

        MessageEventImpl(String source, String path, byte[] data) {
            mSource = source;
            mPath = path;
            mData = data;
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public String getSourceNodeId() {
            return mSource;
        }
    }
}
