/*
 * Loads Firebase Remote Config values and exposes them through two enums of typed keys. init posts
 * a 5-second timeout on the main thread, configures the Remote Config instance on its first call
 * (one-hour minimum fetch interval, 10-second fetch timeout, defaults from an XML resource), then
 * starts fetchAndActivate. The timeout and the fetch completion share a flag, so the listener is
 * called by whichever finishes first. The enum get() methods read through the singleton's Remote
 * Config instance, which exists only after init has run at least once, so init must come first.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Arrays;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.R;

public class ConfigHelper {

    private static final String TAG = "ConfigHelper";

    /**
     * Milliseconds. This is shorter than the 10 s fetch timeout below, so a slow fetch is reported
     * as failed here first, and its later result is not reported again.
     */
    private static final long INIT_TIMEOUT = 5_000;
    boolean mInitDone = false;
    /**
     * Result of the latest fetch, or false once the timeout fired; a fetch finishing after the
     * timeout still overwrites it, without telling the listener.
     */
    boolean mInitSuccess = false;
    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface ConfigInitListener {
        void onConfigLoaded(boolean success);
    }

    private static ConfigHelper mInstance = null;
    public static ConfigHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ConfigHelper();
        }

        return mInstance;
    }

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    ConfigHelper() {
    }

    public void init(ConfigInitListener listener) {
        // A one-element array lets both callbacks share a mutable flag that the lambda and the
        // anonymous class can capture.
        final boolean[] timedOut = {false};
        Runnable timeoutRunnable = () -> {
            Logger.d(TAG, "timeoutRunnable !");
            timedOut[0] = true;
            mInitSuccess = false;
            listener.onConfigLoaded(false);
        };
        mHandler.postDelayed(timeoutRunnable, INIT_TIMEOUT);

        // Settings and defaults are applied only on the first init; later calls reuse the
        // configured instance and just fetch again.
        if (mFirebaseRemoteConfig == null) {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .setFetchTimeoutInSeconds(10)
                    .build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        }

        Logger.d(TAG, "fetchAndActivate");
        mFirebaseRemoteConfig.
                fetchAndActivate().
                addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // Cancels the pending timeout so it cannot report a failure after this
                        // result has been delivered.
                        mHandler.removeCallbacks(timeoutRunnable);
                        mInitSuccess = task.isSuccessful();
                        if (mInitSuccess) {
                            // A true result means this call activated newly fetched values; false
                            // means the active values were already current, for example when a
                            // fetch inside the one-hour interval reuses cached values.
                            Logger.d(TAG, "fetchAndActivate done: params " + (task.getResult() ? "updated" : "not updated"));
                        } else {
                            try {
                                // Rethrows the task's exception only so the catch block can print
                                // its stack trace.
                                throw task.getException();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.d(TAG, "fetchAndActivate failed");
                            }
                        }

                        // When the timeout already reported false, the listener is not called a
                        // second time, even if the fetch succeeded.
                        if (!timedOut[0]) {
                            listener.onConfigLoaded(mInitSuccess);
                        }
                    }
                });
    }

    private boolean getBoolean(CONFIG_BOOLEAN_ID id) {
        // Returns the active remote value, or the XML default when the fetch has not activated
        // one.
        boolean value =  mFirebaseRemoteConfig.getBoolean(id.mId);
        Logger.d(TAG, "getBoolean "+id.mId+"="+value+" (lastFetchStatus="+mFirebaseRemoteConfig.getInfo().getLastFetchStatus()+" fetchTimeMillis="+mFirebaseRemoteConfig.getInfo().getFetchTimeMillis()+")");
        return value;
    }

    private String getString(CONFIG_STRING_ID id) {
        String value = mFirebaseRemoteConfig.getString(id.mId);
        Logger.d(TAG, "getString "+id.mId+"="+value+" (lastFetchStatus="+mFirebaseRemoteConfig.getInfo().getLastFetchStatus()+" fetchTimeMillis="+mFirebaseRemoteConfig.getInfo().getFetchTimeMillis()+")");
        return value;
    }

    /**
     * Each constant maps to a remote key, and get() reads its current value through the singleton.
     */
    public enum CONFIG_BOOLEAN_ID {
        ADMOB_ACTIVATED("admob_activated"),
        NOTIF_CHECK_ACTIVATED("notif_check_activated");

        private final String mId;

        CONFIG_BOOLEAN_ID(String id) {
            mId = id;
        }

        public boolean get() {
            return ConfigHelper.getInstance().getBoolean(this);
        }
    }

    public enum CONFIG_STRING_ID {
        ADMOB_PACKAGES_FORCED("admob_packages_forced");

        private final String mId;

        CONFIG_STRING_ID(String id) {
            mId = id;
        }

        public String get() {
            return ConfigHelper.getInstance().getString(this);
        }
        /**
         * Looks for the whole value in the comma-separated list. With the value "com.a.b,com.c",
         * contains("com.c") is true and contains("com.") is false.
         */
        public boolean contains(String value) {
            // Entries are not trimmed: with the value "com.a, com.c", contains("com.c") is false
            // because the entry is " com.c".
            return Arrays.asList(this.get().split(",")).contains(value);
        }
    }

}
