/*
 * Maps each shortcut type to the Intent that opens the matching watch app. The custom type targets
 * a package and class pair chosen in SettingsCustomShortcutActivity and stored under mPreference.
 */
package fr.beldelin.wear.watch.frameworkwear.interactivearea;

import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsCustomShortcutActivity;

/**
 * A shortcut starting the watch's apps
 */
public class InteractiveAreaShortcutWear extends InteractiveAreaShortcut {

    public InteractiveAreaShortcutWear(Context context, String key, String preference, int defaultType) {
        super(context, key, preference, defaultType);
    }

    @Override
    protected Intent getIntent() {
        // Actions and package launch intents are fixed per type. A launch intent is null when its
        // package is not installed, and unknown types also give null.
        switch (mType) {
            case BaseConfig.SHORTCUT_FLASHLIGHT:
                return new Intent("com.google.android.wearable.action.FLASHLIGHT");
            case BaseConfig.SHORTCUT_SETTINGS:
                return new Intent(Settings.ACTION_SETTINGS);
            case BaseConfig.SHORTCUT_TRANSLATE:
                return mContext.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.translate");
            case BaseConfig.SHORTCUT_DESKCLOCK:
                return new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            case BaseConfig.SHORTCUT_TIMER:
                return new Intent(AlarmClock.ACTION_SHOW_TIMERS);
            case BaseConfig.SHORTCUT_MAPS:
                return mContext.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
            case BaseConfig.SHORTCUT_AGENDA:
                // A selector intent lets the system pick whichever app handles the calendar
                // category.
                return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR);
            case BaseConfig.SHORTCUT_GPLAY:
                return mContext.getPackageManager().getLaunchIntentForPackage("com.android.vending");
            case BaseConfig.SHORTCUT_STOPWATCH:
                return new Intent("com.google.android.wearable.action.STOPWATCH");
            case BaseConfig.SHORTCUT_FINDMYPHONE:
                return new Intent("com.google.android.wearable.action.FIND_MY_PHONE");
            case BaseConfig.SHORTCUT_CUSTOM: {
                // the app picked by SettingsCustomShortcutActivity, else that screen to pick one
                String[] app = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mPreference, "").split(";");
                if (app.length == 2) {
                    // Example: "pkg;pkg.Main" splits into [pkg, pkg.Main] and starts pkg.Main in
                    // pkg.
                    return new Intent(Intent.ACTION_MAIN).setClassName(app[0], app[1]);
                }
                return getDefineIntent();
            }
            default:
                return null;
        }
    }

    private Intent getDefineIntent() {
        // The extras tell the picking screen which key and preference to fill, and that the value
        // is the custom type.
        return new Intent(mContext, SettingsCustomShortcutActivity.class)
                .putExtra("key", mKey)
                .putExtra("pref", mPreference)
                .putExtra("value", BaseConfig.SHORTCUT_CUSTOM);
    }

    /**
     * Opens the screen picking the app of the custom shortcut (asked by the phone)
     */
    public void defineCustomShortcut() {
        // Goes straight to the picking screen even when an app is already stored.
        start(getDefineIntent());
    }
}
