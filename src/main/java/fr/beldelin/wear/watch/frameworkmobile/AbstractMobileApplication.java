/*
 * Phone-side application base that casts the shared application singleton to its own type and lets
 * each app supply its capability, screens, ad ids, names and icon through abstract getters. On
 * creation it sets crash reporting from the stored consent, and usage collection is answered by
 * the same consent helper. getShortPackageName is what the corrupted-install screen appends to the
 * store link.
 */
package fr.beldelin.wear.watch.frameworkmobile;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.frameworkmobile.utils.CollectHelper;

/**
 * Base of the phone application: the app-specific classes and resources the mobile framework uses.
 */
public abstract class AbstractMobileApplication extends AbstractApplication {

    public static AbstractMobileApplication getInstance() {
        // The cast only holds when the running application subclasses this class; otherwise it
        // throws ClassCastException.
        return (AbstractMobileApplication) AbstractApplication.getInstance();
    }

    /**
     * Crashlytics, off in the manifest, follows the user's stored choice from the start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Firebase.getInstance().setCrashlytics(CollectHelper.getInstance().canCollectCrash());
    }

    /**
     * The app's default preferences, shared by the config screen and the data sequences.
     */
    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * The package name after the common prefix of the store links, e.g. "feisar".
     */
    public String getShortPackageName() {
        // Keeps the text after "id=" in the store link and removes it from the package name: if
        // that text were "com.example." and the package "com.example.feisar", the result would be
        // "feisar". A package not containing the text comes back whole.
        String prefix = BaseConfig.PLAY_STORE_APP_URI.substring(BaseConfig.PLAY_STORE_APP_URI.indexOf("id=") + 3);
        return getPackageName().replace(prefix, "");
    }

    /**
     * Banner unit used when the main one gets no ad; empty means none.
     */
    public String getAdUnitIdBackup() {
        return "";
    }

    @Override
    public boolean canCollectUsage() {
        return CollectHelper.getInstance().canCollectUsage();
    }

    public abstract String getWearCapability();

    public abstract Class<?> getConfigClass();

    public abstract Class<?> getWatchFaceViewClass();

    public abstract Class<?> getWelcomeClass();

    public abstract String getOwmId();

    public abstract String getAdAppId();

    public abstract String getAdUnitId();

    public abstract String getAppName();

    public abstract String getAppNameWF();

    public abstract int getPreviewIcon();
}
