/*
 * Maps each widget type to the runtime permissions it needs, filters them down to those not yet
 * granted and turns them into user-facing labels. getMissingPermissionList is what the request
 * screens use to decide whether to prompt; getMissingPermissions builds a one-line summary that
 * also counts a missing Fit account grant for the three fitness widgets; displayInfoToUser
 * explains the need and links to the app's settings page. Labels are grouped so that permissions
 * of one kind, such as the two location ones, are named once.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.FitnessOptions;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.FitRequestActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions each widget type needs on the phone, and what to tell the user about
 * the missing ones.
 */
public class PermissionHelper {

    /**
     * Gmail's provider of unread counts.
     */
    public static final String PERMISSION_GMAIL = "com.google.android.gm.permission.READ_CONTENT_PROVIDER";

    /**
     * @param type a widget type of BaseConfig, or BaseConfig.PERMISSION_TYPE_NOTIFICATION
     * @return the runtime permissions it needs (none for most widgets)
     */
    public static String[] getPermissions(int type) {
        switch (type) {
            case BaseConfig.WIDGET_TYPE_WEATHER:
                // Both location permissions are asked together; either one missing shows the same
                // location label.
                return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            case BaseConfig.WIDGET_TYPE_GMAIL:
                return new String[]{Manifest.permission.GET_ACCOUNTS, PERMISSION_GMAIL};
            case BaseConfig.WIDGET_TYPE_RUNNER:
            case BaseConfig.WIDGET_TYPE_CALORIES:
            case BaseConfig.WIDGET_TYPE_DISTANCE:
                // The three fitness widgets need only this permission here; their Fit account
                // access is checked separately in getMissingPermissions.
                return new String[]{Manifest.permission.ACTIVITY_RECOGNITION};
            case BaseConfig.PERMISSION_TYPE_NOTIFICATION:
                // Before Tiramisu notifications need no runtime permission, so the list is empty
                // and nothing can be missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.POST_NOTIFICATIONS};
                }
                return new String[0];
            default:
                // Types without a case get an empty array, which makes the missing list empty, so
                // checkAndAskIfNeeded returns true and the request screen finishes at once.
                return new String[0];
        }
    }

    public static List<String> getMissingPermissionList(Context context, int type) {
        List<String> missing = new ArrayList<>();
        for (String permission : getPermissions(type)) {
            // Order follows getPermissions, and the request screen passes this list to the system
            // prompt as it is.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * @return a line naming what the widget still lacks (a Google Fit connection included), or ""
     */
    public static String getMissingPermissions(Context context, int widgetType) {
        List<String> labels = new ArrayList<>();
        for (String permission : getMissingPermissionList(context, widgetType)) {
            String label = getLabel(context, permission);
            // Deduplicates by label: coarse and fine location both missing give the location label
            // once.
            if (!labels.contains(label)) {
                labels.add(label);
            }
        }
        if (widgetType == BaseConfig.WIDGET_TYPE_RUNNER || widgetType == BaseConfig.WIDGET_TYPE_CALORIES
                || widgetType == BaseConfig.WIDGET_TYPE_DISTANCE) {
            FitnessOptions options = FitRequestActivity.getFitnessOptionsForRequest();
            // A fitness widget whose permission is granted but whose Fit access is not still gets
            // a line.
            if (!GoogleSignIn.hasPermissions(GoogleSignIn.getAccountForExtension(context, options), options)) {
                labels.add(context.getString(R.string.permGoogleFit));
            }
        }
        if (labels.isEmpty()) {
            return "";
        }
        return context.getString(R.string.permMissing, String.join(", ", labels));
    }

    private static String getLabel(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return context.getString(R.string.permLocation);
            case Manifest.permission.GET_ACCOUNTS:
            case PERMISSION_GMAIL:
                return context.getString(R.string.permGmail);
            case Manifest.permission.ACTIVITY_RECOGNITION:
                return context.getString(R.string.permActivity);
            // Any permission not listed above, the notification one included, falls back to the
            // notification label.
            default:
                return context.getString(R.string.permNotification);
        }
    }

    /**
     * Tells why the permissions are needed, with a way to the app's system settings where they
     * can still be granted.
     */
    public static void displayInfoToUser(Activity activity, List<String> permissions) {
        List<String> labels = new ArrayList<>();
        for (String permission : permissions) {
            String label = getLabel(activity, permission);
            if (!labels.contains(label)) {
                labels.add(label);
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permTitle)
                .setMessage(activity.getString(R.string.permExplain, String.join(", ", labels)))
                .setPositiveButton(R.string.permSettings, (dialog, which) -> {
                    // Opens the details page of this app's own package through a "package:" URI.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
