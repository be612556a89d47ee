package fr.beldelin.wear.watch.frameworkmobile.preset;

import com.google.android.gms.wearable.DataMap;

/**
 * A named set of config values, stored as "KEY=VALUE;" pairs (each pair ended by a semicolon).
 * Values are ints, or strings when they don't read as an int.
 */
public class Preset {

    private String mName = "";
    private final DataMap mDataMap = new DataMap();

    public String getName() {
        return mName;
    }

    public void loadFromData(String name, String data) {
        mName = name;
        for (String pair : data.split(";")) {
            int equal = pair.indexOf('=');
            if (equal <= 0) {
                continue;
            }
            String key = pair.substring(0, equal);
            String value = pair.substring(equal + 1);
            try {
                mDataMap.putInt(key, Integer.parseInt(value));
            } catch (NumberFormatException e) {
                mDataMap.putString(key, value);
            }
        }
    }

    public String saveToData() {
        StringBuilder data = new StringBuilder();
        for (String key : mDataMap.keySet()) {
            data.append(key).append('=').append((Object) mDataMap.get(key)).append(';');
        }
        return data.toString();
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    /**
     * @return true when the key was new or held another value
     */
    public boolean setIntValue(String key, int value) {
        Object old = mDataMap.get(key);
        if (old instanceof Integer && (Integer) old == value) {
            return false;
        }
        mDataMap.putInt(key, value);
        return true;
    }

    /**
     * @return true when the key was new or held another value
     */
    public boolean setStringValue(String key, String value) {
        Object old = mDataMap.get(key);
        if (old instanceof String && old.equals(value)) {
            return false;
        }
        mDataMap.putString(key, value);
        return true;
    }
}
