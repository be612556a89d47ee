package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (firebase-config is not served here, and there is no remote
 * config server): the defaults come from the XML resource given to setDefaultsAsync, parsed for
 * real; fetchAndActivate fails, so every value stays its default.
 */
public class FirebaseRemoteConfig {

    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();
    private int mLastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * Settings are ignored, and the task is already complete.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Reads a defaults file: &lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;...
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        // Parses on the caller's thread, so the returned task is already complete. New entries are
        // added to earlier defaults instead of replacing them as Firebase does.
        Context context = FirebaseApp.getInstance().getApplicationContext();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("key")) {
                        key = parser.getText().trim();
                    } else if (tag.equals("value") && key != null) {
                        mDefaults.put(key, parser.getText().trim());
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        mLastFetchStatus = LAST_FETCH_STATUS_FAILURE;
        return Tasks.forException(new IOException("No remote config server"));
    }

    /**
     * True for true, 1, yes or on, ignoring case; Firebase also takes t and y as true, but they
     * give false here.
     */
    public boolean getBoolean(String key) {
        String value = getString(key);
        return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("on");
    }

    public String getString(String key) {
        String value = mDefaults.get(key);
        return value == null ? "" : value;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo() {
            @Override
            public long getFetchTimeMillis() {
                return -1;
            }

            @Override
            public int getLastFetchStatus() {
                return mLastFetchStatus;
            }
        };
    }
}
