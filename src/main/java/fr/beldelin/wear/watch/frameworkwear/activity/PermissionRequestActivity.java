/*
 * Requests the single runtime permission named by the KEY_PERMISSIONS extra, then finishes
 * whatever the answer. Callers such as the heart widget check the permission again themselves.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import fr.beldelin.wear.watch.framework.utils.Logger;

/**
 * Asks the user for the permission given in KEY_PERMISSIONS, then closes
 */
public class PermissionRequestActivity extends Activity {
    private static final String TAG = "PermissionRequestActivi";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String permission = getIntent().getStringExtra("KEY_PERMISSIONS");
        // With no extra, or a permission already granted, there is nothing to ask, so the activity
        // closes without a dialog.
        if (permission == null || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        Logger.d(TAG, "onCreate: requesting " + permission);
        // Request code 1 is not checked in the result callback.
        requestPermissions(new String[]{permission}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
