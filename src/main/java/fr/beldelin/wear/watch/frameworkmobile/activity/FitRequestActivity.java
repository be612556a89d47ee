/*
 * A short-lived activity that takes the user through two grants in order: the activity recognition
 * permission, then read access to Fit data on the account extension, closing as soon as one is
 * refused or both are held. Callers start it with askForConnection, whose widget type is used only
 * in log lines. PermissionHelper reuses getFitnessOptionsForRequest, so its missing-access check
 * tests the same three data types asked for here.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;

/**
 * Connects Google Fit for the steps, calories and distance widgets: first the activity
 * recognition permission, then the Google account's Fit access. Closes once done.
 */
public class FitRequestActivity extends Activity {

    private static final String TAG = "FitRequestActivity";
    public static final String EXTRA_WIDGET_TYPE = "WIDGET_TYPE";
    /**
     * The permission prompt uses this code; the Fit sign-in prompt uses REQUEST_OAUTH.
     */
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_OAUTH = 2;

    /**
     * The app-level access: the activity recognition permission (granted at install before Q).
     */
    public static boolean hasFitPermissionAccess(Context context) {
        // Below Q the permission is not a runtime one, so the check is skipped and access counts
        // as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Read access to what the Fit widgets show: steps, calories and distance.
     */
    public static FitnessOptions getFitnessOptionsForRequest() {
        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                .build();
    }

    /**
     * @param widgetType the widget that needs Fit (WIDGET_TYPE_NONE from the connect button)
     */
    public static void askForConnection(Activity activity, int widgetType) {
        Logger.d(TAG, "askForConnection: " + widgetType);
        Intent intent = new Intent(activity, FitRequestActivity.class);
        intent.putExtra(EXTRA_WIDGET_TYPE, widgetType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, such as a rotation, a prompt is already pending, so returning here avoids
        // stacking a second one; the pending result reaches the new instance.
        if (savedInstanceState != null) {
            return;
        }
        if (hasFitPermissionAccess(this)) {
            requestFitAccess();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, REQUEST_PERMISSION);
        }
    }

    private void requestFitAccess() {
        FitnessOptions options = getFitnessOptionsForRequest();
        // Fit access already granted for these types leaves nothing to ask, so the activity closes
        // without showing a prompt.
        if (GoogleSignIn.hasPermissions(GoogleSignIn.getAccountForExtension(this, options), options)) {
            finish();
            return;
        }
        Logger.d(TAG, "requestFitAccess: widget " + getIntent().getIntExtra(EXTRA_WIDGET_TYPE, BaseConfig.WIDGET_TYPE_NONE));
        // The sign-in result comes back through onActivityResult, which closes the activity.
        GoogleSignIn.requestPermissions(this, REQUEST_OAUTH, GoogleSignIn.getAccountForExtension(this, options), options);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the prompt is interrupted, counts as a refusal and closes; only
        // a grant of the single requested permission moves on to the Fit step.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestFitAccess();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The outcome is only logged; granted or refused, the flow ends here.
        Logger.d(TAG, "onActivityResult: Fit access " + (resultCode == RESULT_OK ? "granted" : "refused"));
        finish();
    }
}
