/*
 * Hands the mobile framework this app's own values through its override hooks: string getters read
 * string resources on every call, class getters return the config, watch-face view and welcome
 * activity classes, and the preview icon is given as a resource id.
 */
package fr.beldelin.wear.watch.feisar;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeActivity;

/**
 * Supplies the app-specific classes and resources to the mobile framework.
 */
public class MobileApplication extends AbstractMobileApplication {

    @Override
    public String getWearCapability() {
        // Read on each call rather than cached, so the result follows the current resource
        // configuration.
        return getResources().getString(R.string.capabilityWear);
    }

    @Override
    public Class<?> getConfigClass() {
        return WatchFaceCompanionConfigActivity.class;
    }

    @Override
    public Class<?> getWatchFaceViewClass() {
        return WatchFaceView.class;
    }

    @Override
    public Class<?> getWelcomeClass() {
        return WelcomeActivity.class;
    }

    @Override
    public String getOwmId() {
        return getResources().getString(R.string.openweatherID);
    }

    @Override
    public String getAdAppId() {
        return getResources().getString(R.string.adAppId);
    }

    @Override
    public String getAdUnitId() {
        return getResources().getString(R.string.adUnitId);
    }

    @Override
    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public String getAppNameWF() {
        return getResources().getString(R.string.app_name_wf);
    }

    @Override
    public int getPreviewIcon() {
        // Returns the drawable's resource id, not a loaded Drawable.
        return R.drawable.preview_analog;
    }
}
