/*
 * Displays, in one centred text formatted by R.string.versionText, the versionName of this package
 * and the watch's Android release.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

/**
 * Shows the version of the face installed on the watch and the watch's Android version.
 */
public class CompagnionVersionActivity extends Activity {
    /**
     * Cut to 23 characters, the longest log tag older Android versions accept.
     */
    private static final String TAG = "CompagnionVersionActivi";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown as "?" when the package info cannot be read.
        String versionName = "?";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "onCreate: no package info", e);
        }

        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        // The first format argument is the face's version, the second the OS release string.
        text.setText(getString(R.string.versionText, versionName, Build.VERSION.RELEASE));
        setContentView(text);
    }
}
