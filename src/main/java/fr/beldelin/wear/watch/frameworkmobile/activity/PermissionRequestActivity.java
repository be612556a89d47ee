/*
 * Asks for whatever permissions a widget type or the notification type still lacks, and finishes
 * once the user answers. checkAndAskIfNeeded lets a caller test first and start this screen only
 * when something is missing, while onCreate recomputes the list, so a grant made in between closes
 * it at once. A full grant for the weather type triggers an immediate weather update.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.PermissionHelper;
import fr.beldelin.wear.watch.frameworkmobile.data.WeatherSequence;

import java.util.Arrays;
import java.util.List;

/**
 * Asks for the runtime permissions a widget type (or the notifications) needs, then closes.
 */
public class PermissionRequestActivity extends Activity {

    private static final String TAG = "PermissionRequestAct";
    public static final String EXTRA_PERMISSION_TYPE = "PERMISSION_TYPE";
    private static final int REQUEST_CODE = 42;

    private int mType;

    /**
     * @return true when every permission of the type is already granted; else asks for them
     */
    public static boolean checkAndAskIfNeeded(Activity activity, int permissionType) {
        if (PermissionHelper.getMissingPermissionList(activity, permissionType).isEmpty()) {
            return true;
        }
        Logger.d(TAG, "checkAndAskIfNeeded: ask for type " + permissionType);
        Intent intent = new Intent(activity, PermissionRequestActivity.class);
        intent.putExtra(EXTRA_PERMISSION_TYPE, permissionType);
        activity.startActivity(intent);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every creation, recreation included, because onRequestPermissionsResult needs
        // the type to decide on the weather update.
        mType = getIntent().getIntExtra(EXTRA_PERMISSION_TYPE, BaseConfig.WIDGET_TYPE_NONE);
        List<String> missing = PermissionHelper.getMissingPermissionList(this, mType);
        if (missing.isEmpty()) {
            finish();
            return;
        }
        // After recreation the prompt shown earlier is still pending, so asking again would stack
        // a second one.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.d(TAG, "onRequestPermissionsResult: " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        // Starting from whether any result came back makes an empty array, as from an interrupted
        // prompt, a refusal; each result must then also be a grant.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted && mType == BaseConfig.WIDGET_TYPE_WEATHER) {
            WeatherSequence.updateNow();
        }
        finish();
    }
}
