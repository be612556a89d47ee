/*
 * Static accessors for the manual weather place. The values are kept on the phone only, in the
 * default shared preferences of the application context.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Phone-only settings kept in the app's default preferences (not sent to the watch).
 */
public class PreferenceHelper {

    /**
     * Int key of the manual weather place switch (1: manual), the key given to
     * addSwitchForButton for it.
     */
    public static final String KEY_WEATHER_MANUAL = "WEATHER_MANUAL";
    public static final String KEY_WEATHER_MANUAL_LAT = "WEATHER_MANUAL_LAT";
    public static final String KEY_WEATHER_MANUAL_LON = "WEATHER_MANUAL_LON";

    private static SharedPreferences getPrefs(Context context) {
        // Going through the application context means every caller's context reaches the same
        // default preferences file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean isWeatherManual(Context context) {
        // Any stored value other than 1, or no value at all, means not manual.
        return getPrefs(context).getInt(KEY_WEATHER_MANUAL, 0) == 1;
    }

    /**
     * The place picked by the user for the weather.
     */
    public static void setWeatherManualPosition(Context context, double latitude, double longitude) {
        // Saved as floats, so the doubles keep only about seven significant digits when read back.
        getPrefs(context).edit().putFloat(KEY_WEATHER_MANUAL_LAT, (float) latitude)
                .putFloat(KEY_WEATHER_MANUAL_LON, (float) longitude).apply();
    }

    public static double getWeatherManualLatitude(Context context) {
        // 0 when no place has been saved yet.
        return getPrefs(context).getFloat(KEY_WEATHER_MANUAL_LAT, 0);
    }

    public static double getWeatherManualLongitude(Context context) {
        return getPrefs(context).getFloat(KEY_WEATHER_MANUAL_LON, 0);
    }
}
