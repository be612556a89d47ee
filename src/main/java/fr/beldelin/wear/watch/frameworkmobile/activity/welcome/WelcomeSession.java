package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the welcome slides were already run through.
 */
public class WelcomeSession {

    private static final String PREF_NAME = "WELCOME";
    private static final String IS_FIRST_TIME_LAUNCH = "IS_FIRST_TIME_LAUNCH";

    private final SharedPreferences mPrefs;

    public WelcomeSession(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        mPrefs.edit().putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime).apply();
    }

    /**
     * True on a fresh install.
     */
    public boolean isFirstTimeLaunch() {
        return mPrefs.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }
}
