package fr.beldelin.wear.watch.frameworkwear.utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.utils.Logger;

import java.util.concurrent.Callable;

/**
 *  Utilities for Watch face
 */
public final class WatchFaceUtil {
    private static final String TAG = "WatchFaceUtil";

    public interface FetchConfigDataMapCallback {
        /**
         * Callback invoked with the current config {@link DataMap} for
         * a watch face.
         */
        void onConfigDataMapFetched(DataMap config);
    }


    /**
     * Asynchronously fetches the current config {@link DataMap} for the watch face
     * and passes it to the given callback.
     * <p>
     * If the current config {@link DataItem} doesn't exist, it isn't created and the callback
     * receives an empty DataMap.
     */
    public static void fetchConfigDataMap(final Context context,
            final String watchFacePath,
            final FetchConfigDataMapCallback callback) {

        // The item URI uses the local node id, so only this device's copy of the config is read.
        Wearable.getNodeClient(context).getLocalNode().addOnCompleteListener(
                task -> {
                    if (task.isSuccessful()) {
                        Node node = task.getResult();
                        Uri uri = new Uri.Builder()
                                .scheme(PutDataRequest.WEAR_URI_SCHEME)
                                .path(watchFacePath)
                                .authority(node.getId())
                                .build();

                        // On failure or cancellation only a log line is written and the callback
                        // is never called, so callers must not wait on it.
                        Wearable.getDataClient(context).getDataItem(uri)
                                .addOnSuccessListener(dataItem -> {
                                    // A missing item gives an empty map rather than null, so
                                    // callers can merge into it without checks.
                                    if (dataItem != null) {
                                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                                        callback.onConfigDataMapFetched(dataMapItem.getDataMap());
                                    } else {
                                        callback.onConfigDataMapFetched(new DataMap());
                                    }
                                })
                                .addOnFailureListener(e -> Logger.d(TAG, "onFailure: Failed to fetch data"))
                                .addOnCanceledListener(() -> Logger.d(TAG, "onCanceled: Failed to fetch data"));

                    } else {
                        Logger.d(TAG, "onComplete: Failed to get local node");
                    }
                });
    }

    /**
     * Overwrites (or sets, if not present) the keys in the current config {@link DataItem} with
     * the ones appearing in the given {@link DataMap}. If the config DataItem doesn't exist,
     * it's created.
     * <p>
     * It is allowed that only some of the keys used in the config DataItem appear in
     * {@code configKeysToOverwrite}. The rest of the keys remains unmodified in this case.
     */
    public static void overwriteKeysInConfigDataMap(final Context context,
            final String watchFacePath,
            final DataMap configKeysToOverwrite,
            final Callable<Void> finishedCallable) {

        // If the fetch fails, nothing is written and finishedCallable never runs.
        WatchFaceUtil.fetchConfigDataMap(context,
                watchFacePath,
                new FetchConfigDataMapCallback() {
                    @Override
                    public void onConfigDataMapFetched(DataMap currentDataMap) {
                        // Order matters: the overwrite keys go in last so they win. Current {a=1,
                        // b=2} plus {b=3} gives {a=1, b=3}.
                        DataMap overwrittenDataMap = new DataMap();
                        overwrittenDataMap.putAll(currentDataMap);
                        overwrittenDataMap.putAll(configKeysToOverwrite);
                        putConfigDataItem(context, watchFacePath, overwrittenDataMap, finishedCallable);
                    }
                }
        );
    }

    /**
     * Overwrites the current config {@link DataItem}'s {@link DataMap} with {@code newDataMap}.
     * If the config DataItem doesn't exist, it's created.
     */
    public static void putConfigDataItem(Context context,
            final String watchFacePath,
            DataMap newDataMap,
            final Callable<Void> finishedCallable) {
        // The request has no node id, so it writes this device's item at the same path
        // fetchConfigDataMap reads.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(watchFacePath);
        // Urgent items are synced to connected nodes without the usual batching delay.
        putDataMapRequest.setUrgent();
        DataMap configToPut = putDataMapRequest.getDataMap();
        configToPut.putAll(newDataMap);
        Wearable.getDataClient(context).putDataItem(putDataMapRequest.asPutDataRequest())
                .addOnCompleteListener(task -> {
                    Logger.d(TAG, "onComplete: putDataItem result " + (task.isSuccessful() ? "success" : "failure"));
                    // finishedCallable runs only after a successful put with a result. An
                    // exception it throws is logged, not rethrown.
                    if (task.isSuccessful() && task.getResult() != null) {
                            if (finishedCallable != null) {
                                try {
                                    finishedCallable.call();
                                } catch (Exception e) {
                                    Logger.e(TAG, "Finish callback failed.", e);
                                }
                            }
                    } else {
                        Logger.e(TAG, "Put failed.", task.getException());
                    }
                });
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private WatchFaceUtil() { }
}
