// Stand-in for Google Play services' Wearable data layer (in-process, for running under Robolectric).
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DataClient {
    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    DataClient() { }

    public Task<Void> addListener(OnDataChangedListener listener) {
        synchronized (WearableHost.class) {
            if (!WearableHost.sDataListeners.contains(listener)) {
                WearableHost.sDataListeners.add(listener);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        synchronized (WearableHost.class) {
            return Tasks.forResult(WearableHost.sDataListeners.remove(listener));
        }
    }

    /** Writes the local node's item at the request's path; the data listeners hear of a change. */
    public Task<DataItem> putDataItem(PutDataRequest request) {
        return Tasks.forResult(WearableHost.store(WearableHost.uri(WearableHost.sLocalNode.getId(), request.mPath), request.mData));
    }

    /** The item at uri (wear://nodeId/path), or a null result if there is none. */
    public Task<DataItem> getDataItem(Uri uri) {
        return Tasks.forResult(WearableHost.find(uri));
    }
}
