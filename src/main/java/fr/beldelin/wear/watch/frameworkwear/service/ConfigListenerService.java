/*
 * Receives phone messages on the app's feature path, decodes their payload as a DataMap, and
 * writes those keys into the stored config through WatchFaceUtil.
 */
package fr.beldelin.wear.watch.frameworkwear.service;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

/**
 * Writes the config keys the phone sends as a message into the config data item, which the
 * watch face then applies
 */
public class ConfigListenerService extends WearableListenerService {
    private static final String TAG = "ConfigListenerService";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = AbstractWearApplication.getInstance().getFeaturePath();
        // Only the exact feature path is handled. An empty payload would carry no keys, so both
        // cases return before decoding.
        if (!messageEvent.getPath().equals(path) || messageEvent.getData().length == 0) {
            return;
        }
        DataMap configKeysToOverwrite = DataMap.fromByteArray(messageEvent.getData());
        Logger.d(TAG, "onMessageReceived: config from the phone " + configKeysToOverwrite);
        // The same feature path names the config data item that receives the keys.
        WatchFaceUtil.overwriteKeysInConfigDataMap(this, path, configKeysToOverwrite, null);
    }
}
