/*
 * Application base shared by the watch and the phone. onCreate keeps the single instance for
 * getInstance and starts Firebase. Subclasses answer canCollectUsage and may override the ad and
 * premium defaults.
 */
package fr.beldelin.wear.watch.framework;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * Base of the watch and phone applications: one instance, set in onCreate, and the data layer
 * path that both sides share.
 */
public abstract class AbstractApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    private static AbstractApplication instance;

    public static AbstractApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Only the application id is set on the options, taken from the google_app_id string.
        FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.google_app_id)).build());
    }

    /**
     * Root of every data item and message path of this face, the same on the watch and the phone.
     */
    public String getFeaturePath() {
        return BaseConfig.BASE_PATH_WITH_FEATURE;
    }

    public boolean isAdBased() {
        return false;
    }

    public boolean isPremiumBased() {
        return true;
    }

    public abstract boolean canCollectUsage();
}
