/*
 * Detects an install whose own resources are missing and, in that case, offers a screen that opens
 * the store listing and then closes. isInstallCorrupted probes a single layout and treats its
 * absence as the failure. onCreate builds its views in code instead of inflating, and the button's
 * handler finishes the activity whether or not a store app could be started.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;

/**
 * Shown instead of the app when its install lacks its resources (an APK installed without its
 * splits): the user is sent to the store to install it again.
 */
public class CorruptedInstallActivity extends Activity {

    private static final String TAG = "CorruptedInstallActivity";

    /**
     * True when the app's own resources can't be read: its layout is the sign.
     */
    public static boolean isInstallCorrupted(Context context) {
        try {
            // Only NotFoundException counts as corruption; any other failure from getLayout
            // propagates to the caller.
            context.getResources().getLayout(R.layout.activity_corrupted_install);
            return false;
        } catch (Resources.NotFoundException e) {
            Logger.w(TAG, "isInstallCorrupted: resources missing");
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // built here, as the layout is what a corrupted install lacks
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView message = new TextView(this);
        message.setText(R.string.corruptedInstall);
        Button reinstall = new Button(this);
        reinstall.setText(R.string.corruptedReinstall);
        layout.addView(message);
        layout.addView(reinstall);
        setContentView(layout);
        reinstall.setOnClickListener(v -> {
            try {
                // The link joins the store prefix with getShortPackageName; with no app able to
                // view it, the failure is logged and the screen still closes.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BaseConfig.PLAY_STORE_APP_URI
                        + AbstractMobileApplication.getInstance().getShortPackageName())));
            } catch (ActivityNotFoundException e) {
                Logger.w(TAG, "onClick: no store");
            }
            finish();
        });
    }
}
