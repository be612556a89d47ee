/*
 * Stores the integer settings received for a fixed list of keys, plus the watch face name. Each
 * setting has a getter that gives its default until that key arrives. The updateUiForKey overloads
 * act as filters: a caller can offer every incoming key and learn from the boolean whether this
 * class took it. Boolean settings are stored as integers, and only the value 1 reads as on. The
 * ambient mode is set directly rather than through a key.
 */
package fr.beldelin.wear.watch.framework.bridge;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The config values the painter and the engine read, as the data item gives them. Until a key
 * is received its getter gives the watch's default.
 */
public class BridgeConfig {
    /**
     * The keys stored here; the others belong to the painter or the engine
     */
    private static final List<String> KEYS = Arrays.asList(BaseConfig.KEY_SMOOTH_ANIM, BaseConfig.KEY_LEADING_ZERO,
            BaseConfig.KEY_DATEAMB, BaseConfig.KEY_TIMEZONE, BaseConfig.KEY_TWELVE_MODE, BaseConfig.KEY_DIGITALAMB,
            BaseConfig.KEY_SECOND_DOTS, BaseConfig.KEY_BATTERYAMB, BaseConfig.KEY_WIDGET_HIDE_BATTERY_W,
            BaseConfig.KEY_WIDGET_HIDE_BATTERY_M, BaseConfig.KEY_SHORTCUT_HIDE, BaseConfig.KEY_AMBIENT_DECO,
            BaseConfig.KEY_LOCKER, BaseConfig.KEY_NEEDLES, BaseConfig.KEY_NEEDLESAMB, BaseConfig.KEY_BRAND_NAME,
            BaseConfig.KEY_DATE_FORMAT, BaseConfig.KEY_EUROPEAN_DATE, BaseConfig.KEY_FORCED_US_DATE);

    /**
     * Only keys from KEYS ever enter this map, so a missing entry means the value has not been
     * received yet.
     */
    private final HashMap<String, Integer> mValues = new HashMap<>();
    private int mAmbientFull = 0;
    private String mWfName = "";

    public boolean updateUiForKey(String key, int value) {
        if (!KEYS.contains(key)) {
            return false;
        }
        // A repeated key overwrites the earlier value.
        mValues.put(key, value);
        return true;
    }

    public boolean updateUiForKey(String key, String value) {
        // Of the string settings, only the driver name is kept here; every other key returns
        // false.
        if (!BaseConfig.KEY_DRIVER_NAME.equals(key)) {
            return false;
        }
        mWfName = value;
        return true;
    }

    private int get(String key, int defaultValue) {
        Integer value = mValues.get(key);
        return value == null ? defaultValue : value;
    }

    private boolean isOn(String key, int defaultValue) {
        // Any stored value other than 1, such as 0 or 2, counts as off.
        return get(key, defaultValue) == 1;
    }

    public void setAmbientFull(int ambientFull) {
        mAmbientFull = ambientFull;
    }

    /**
     * @return 0 reduced ambient, 1 with the battery overlays, 2 drawn as interactive
     */
    public int getAmbientFull() {
        return mAmbientFull;
    }

    public boolean getSmoothAnim() {
        return isOn(BaseConfig.KEY_SMOOTH_ANIM, 0);
    }

    public boolean getLeadingZero() {
        return isOn(BaseConfig.KEY_LEADING_ZERO, 0);
    }

    public boolean getDateAmb() {
        return isOn(BaseConfig.KEY_DATEAMB, 1);
    }

    /**
     * @return 0 for none, else the 1-based index in the time zones array
     */
    public int getSecondTimezone() {
        // 0 is also what this getter gives before any time zone value arrives.
        return get(BaseConfig.KEY_TIMEZONE, 0);
    }

    public boolean getTwelveMode() {
        return isOn(BaseConfig.KEY_TWELVE_MODE, 0);
    }

    public boolean getDigitalAmb() {
        return isOn(BaseConfig.KEY_DIGITALAMB, 1);
    }

    public boolean getDisplaySecondDots() {
        return isOn(BaseConfig.KEY_SECOND_DOTS, 1);
    }

    public boolean getBatteryAmb() {
        return isOn(BaseConfig.KEY_BATTERYAMB, 1);
    }

    public boolean getHideBattW() {
        return isOn(BaseConfig.KEY_WIDGET_HIDE_BATTERY_W, 0);
    }

    public boolean getHideBattM() {
        return isOn(BaseConfig.KEY_WIDGET_HIDE_BATTERY_M, 0);
    }

    public boolean getShortcutHide() {
        return isOn(BaseConfig.KEY_SHORTCUT_HIDE, 0);
    }

    public boolean getAmbientDeco() {
        return isOn(BaseConfig.KEY_AMBIENT_DECO, 1);
    }

    public boolean getLockerActivated() {
        return isOn(BaseConfig.KEY_LOCKER, 0);
    }

    public boolean getNeedles() {
        return isOn(BaseConfig.KEY_NEEDLES, 1);
    }

    public boolean getNeedlesAmb() {
        return isOn(BaseConfig.KEY_NEEDLESAMB, 1);
    }

    public String getWfName() {
        // Stays empty until a driver name arrives. getDefaultWFName gives the fallback text, but
        // this getter does not apply it.
        return mWfName;
    }

    public boolean getBrandName() {
        return isOn(BaseConfig.KEY_BRAND_NAME, 1);
    }

    /**
     * @return the index in the date formats; without one, the European date switch picks day first
     */
    public int getDateFormat() {
        // A received date format wins. Without one, a European date value of 1 gives format 1 and
        // anything else gives 0.
        return get(BaseConfig.KEY_DATE_FORMAT, isOn(BaseConfig.KEY_EUROPEAN_DATE, 0) ? 1 : 0);
    }

    public boolean getForcedUsDate() {
        return isOn(BaseConfig.KEY_FORCED_US_DATE, 0);
    }

    public String getDefaultWFName() {
        // Read from the application's string resources on every call, so it follows the current
        // locale.
        return AbstractApplication.getInstance().getString(R.string.app_name_wf);
    }
}
