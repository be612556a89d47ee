package fr.beldelin.wear.watch.frameworkmobile.data;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;

import java.nio.ByteBuffer;

/**
 * Sends the phone's battery level to the watch.
 */
public class BatterySequence {

    private static final String TAG = "BatterySequence";

    /**
     * Sends the battery level to every connected watch, from a worker thread.
     */
    public static void updateNow() {
        final Context context = AbstractMobileApplication.getInstance().getApplicationContext();
        new Thread(() -> Utils.sendToConnectedNodes(context, BaseConfig.PATH_ENDPOINT_PHONE_BATTERY, getBatteryData(context))).start();
    }

    /**
     * The level as the watch reads it: a 4-byte float from 0 to 1.
     */
    static byte[] getBatteryData(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        float level = 0;
        if (battery != null) {
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / (float) (scale > 0 ? scale : 100);
        }
        Logger.d(TAG, "getBatteryData: level=" + level);
        return ByteBuffer.allocate(4).putFloat(level).array();
    }
}
