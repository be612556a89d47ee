/*
 * Reads and writes the on/off flag for the app's phone notifications in the app's shared
 * preferences.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;

/**
 * The user's choice of receiving the app's phone notifications, kept in the app's preferences.
 */
public class NotificationHelper {

    private static final String PREF_NOTIFICATIONS = "NOTIFICATIONS_ACTIVATED";

    /**
     * On until the user turns it off.
     */
    public boolean isActivated() {
        return AbstractMobileApplication.getInstance().getPrefs().getBoolean(PREF_NOTIFICATIONS, true);
    }

    public void activate(boolean activated) {
        // apply() updates the in-memory value at once and writes it to disk in the background.
        AbstractMobileApplication.getInstance().getPrefs().edit().putBoolean(PREF_NOTIFICATIONS, activated).apply();
    }
}
