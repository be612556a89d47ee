/*
 * Keeps two collection switches, one for crash reports and one for usage analytics, plus a
 * per-install random identifier, all in the private SharedPreferences file "COLLECT". The single
 * instance reads both switches once, when it is created, so the application instance must already
 * be reachable by then. The setters store the new value, update the in-memory copy and pass it to
 * the Firebase helper, so the getters return the last value set without rereading preferences.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;

import java.util.UUID;

public class CollectHelper {

    private static final String PREF_NAME = "COLLECT";
    private final static String TAG = "CollectHelper";

    /**
     * In-memory copy of the stored crash switch; only the constructor and setCollectCrash write
     * it.
     */
    private boolean mCrashActivated;
    private boolean mUsageActivated;

    private static CollectHelper instance;

    private static final String COLLECT_ID_KEY = "COLLECT_ID";
    private static final String COLLECT_CRASH_KEY = "COLLECT_CRASH";
    private static final String COLLECT_USAGE_KEY = "COLLECT_USAGE";

    private CollectHelper() {
        mCrashActivated = canCollect(COLLECT_CRASH_KEY);
        mUsageActivated = canCollect(COLLECT_USAGE_KEY);
    }

    private boolean canCollect(String key) {
        SharedPreferences prefs = AbstractMobileApplication
                .getInstance()
                .getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // A key that was never stored reads as true, so a fresh install collects until the user
        // turns a switch off.
        return prefs.getBoolean(key, true);
    }

    private void setCollect(String key, boolean enabled) {
        SharedPreferences.Editor editor = AbstractMobileApplication
                .getInstance()
                .getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, enabled);
        // apply() writes asynchronously; callers set their cached field themselves, so reads do
        // not wait for the disk write.
        editor.apply();
    }

    /**
     * Created lazily on the first call; later calls return the same object, whose switches come
     * from the preferences read at that moment.
     */
    public static CollectHelper getInstance() {
        if (instance == null) {
            instance = new CollectHelper();
        }
        return instance;
    }

    public void setCollectCrash(boolean enabled) {
        setCollect(COLLECT_CRASH_KEY, enabled);
        mCrashActivated = enabled;
        Firebase.getInstance().setCrashlytics(mCrashActivated);
    }

    public void setCollectUsage(boolean enabled) {
        setCollect(COLLECT_USAGE_KEY, enabled);
        mUsageActivated = enabled;
        Firebase.getInstance().setAnalytics(mUsageActivated);
    }

    public boolean canCollectCrash() {
        return mCrashActivated;
    }
    public boolean canCollectUsage() {
        return mUsageActivated;
    }

    public String getUserId() {
        SharedPreferences prefs = AbstractMobileApplication
                .getInstance()
                .getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // A new UUID is generated on every call, but it is only returned when no id has been
        // stored yet.
        String id = prefs.getString(COLLECT_ID_KEY, UUID.randomUUID().toString());

        // The generated id is saved only on the first call, so every later call returns that same
        // stored id.
        if (!prefs.contains(COLLECT_ID_KEY)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(COLLECT_ID_KEY, id);
            editor.apply();
        }

        return id;
    }
}
