package fr.beldelin.wear.watch.frameworkmobile.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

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
     * True when the app's own resources can't be read.
     */
    public static boolean isInstallCorrupted(Context context) {
        try {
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
        setContentView(R.layout.activity_corrupted_install);
        Button reinstall = findViewById(R.id.buttonReinstall);
        reinstall.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BaseConfig.PLAY_STORE_APP_URI
                        + AbstractMobileApplication.getInstance().getShortPackageName())));
            } catch (ActivityNotFoundException e) {
                Logger.w(TAG, "onClick: no store");
            }
            finish();
        });
    }
}
