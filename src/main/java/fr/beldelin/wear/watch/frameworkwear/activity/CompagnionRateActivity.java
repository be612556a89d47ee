/*
 * Builds the store link from the last segment of the package name and hands it to
 * CompagnionWFActivity.openStore.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.os.Bundle;

import fr.beldelin.wear.watch.framework.BaseConfig;

/**
 * Opens this face's page in the watch's Play Store so it can be rated, then closes.
 */
public class CompagnionRateActivity extends Activity {
    private static final String TAG = "CompagnionRateActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PLAY_STORE_APP_URI ends with the shared package prefix; the face adds its own suffix.
        String packageName = getPackageName();
        // Example: package a.b.myface appends myface. A name without a dot gives lastIndexOf -1,
        // so the whole name is appended.
        CompagnionWFActivity.openStore(this, BaseConfig.PLAY_STORE_APP_URI + packageName.substring(packageName.lastIndexOf('.') + 1), TAG);
        finish();
    }
}
