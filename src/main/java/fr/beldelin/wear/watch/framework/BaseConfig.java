/*
 * Holds the shared constants of the watch face framework: slash-prefixed endpoint paths, string
 * setting keys, integer widget and shortcut codes, and sku strings. Its only logic is a two-way
 * table between widget type codes and their positions in a widget list. A static block fills the
 * table once, and three static methods read it. getWidgetIndex turns a type into a position,
 * getWrappedWidget turns a position back into a type, and getWidgetsCount gives the list length.
 * Both lookups fall back to the empty widget when the table lacks the code or position.
 */
package fr.beldelin.wear.watch.framework;

import android.util.SparseIntArray;

/**
 * Every member is static, so the class is used without creating an instance.
 */
public class BaseConfig {

    /**
     * Unlike the endpoint paths below, this path has two segments.
     */
    public static final String BASE_PATH_WITH_FEATURE = "/watch_face_config/thema";

    public static final String PATH_ENDPOINT_PERMISSION = "/permission";
    /**
     * The value 1000 equals none of the widget or shortcut codes in this class, so a comparison on
     * plain ints cannot mistake one set for the other.
     */
    public static final int PERMISSION_TYPE_NOTIFICATION = 1000;

    public static final String PATH_ENDPOINT_PHONE_TOUCH_AREAS = "/watchfacetouchareas";
    public static final String PATH_ENDPOINT_PHONE_GO_PREMIUM = "/watchfacepremium";

    public static final String PLAY_STORE_APP_URI = "market://details?id=fr.beldelin.wear.watch.";

    /**
     * Each endpoint path begins with a slash and differs from every other path here, so an exact
     * string match tells them apart.
     */
    public static final String PATH_ENDPOINT_PHONE_STEPS = "/phonestepscount";
    public static final String PATH_ENDPOINT_PHONE_BATTERY = "/phonebattery";
    public static final String PATH_ENDPOINT_PHONE_GMAIL = "/phonegmail";
    public static final String PATH_ENDPOINT_PHONE_CONFCOMP = "/confcomp";
    public static final String PATH_ENDPOINT_PHONE_DISTANCE = "/phonedistance";
    public static final String PATH_ENDPOINT_PHONE_CALORIES = "/phonecalories";
    public static final String PATH_ENDPOINT_PHONE_CONFSHORTCUT = "/confshortcut";
    public static final String PATH_ENDPOINT_PHONE_WEATHER = "/phoneweather";
    public static final String PATH_ENDPOINT_WATCH_BATTERY = "/watchbattery";
    public static final String PATH_ENDPOINT_PHONE_GO_VERIFY_FREE = "/watchfaceverifyfree";
    public static final String PATH_ENDPOINT_PHONE_GO_VERIFY_PREMIUM = "/watchfaceverifypremium";

    /**
     * Setting keys are matched on their string values, not their field names. Renaming a field is
     * harmless, but editing its text cuts it off from entries written under the old text.
     */
    public static final String KEY_CHECK_WATCH_SDK = "CHECK_WATCH_SDK";
    public static final String KEY_LEADING_ZERO = "LEADING_ZERO";
    public static final String KEY_SECOND_DOTS = "SECOND_DOTS";
    public static final String KEY_WEEK_ISO = "WEEK_ISO";
    public static final String KEY_TWELVE_MODE = "TWELVE_MODE";
    public static final String KEY_FORCED_US_DATE = "FORCED_US_DATE";
    public static final String KEY_EUROPEAN_DATE = "EUROPEAN_DATE";
    public static final String KEY_HIDE_SECONDS = "HIDE_SECONDS";
    public static final String KEY_LEFTY = "LEFTY";
    public static final String KEY_AMBIENT_KEEP = "AMBIENT_KEEP";
    public static final String KEY_AMBIENT_FULL = "AMBIENT_FULL";
    public static final String KEY_AMBIENT_LUMINOSITY = "AMBIENT_LUMINOSITY";
    public static final String KEY_BURNPROTECT = "BURNPROTECT";
    public static final String KEY_SMOOTH_ANIM = "SMOOTH_ANIM";
    public static final String KEY_SMALL_DATE = "SMALL_DATE";
    public static final String KEY_NEEDLES = "NEEDLES";
    public static final String KEY_DIGITAL = "DIGITAL";
    public static final String KEY_NEEDLESAMB = "NEEDLESAMB";
    public static final String KEY_DIGITALAMB = "DIGITALAMB";
    public static final String KEY_BATTERYAMB = "BATTERYAMB";
    public static final String KEY_DATEAMB = "DATEAMB";
    public static final String KEY_WIDGET_COMPLICATION_HIDE = "WIDGET_COMPLICATION_HIDE";
    public static final String KEY_WIDGET_HIDE_BATTERY_W = "WIDGET_HIDE_BATTERY_W";
    public static final String KEY_WIDGET_HIDE_BATTERY_M = "WIDGET_HIDE_BATTERY_M";
    public static final String KEY_WIDGET_COMPLICATION_TINT = "WIDGET_COMPLICATION_TINT";
    public static final String KEY_DRIVER_NAME = "DRIVER_NAME";
    public static final String KEY_INTERACTIV_MODE = "INTERACTIV_MODE";
    public static final String KEY_WEATHER_UNIT = "WEATHER_UNIT";
    public static final String KEY_WEATHER_REFRESH = "WEATHER_REFRESH";
    public static final String KEY_HEART_REFRESH = "HEART_REFRESH";
    public static final String KEY_VIBRATE_FROM = "VIBRATE_FROM";
    public static final String KEY_VIBRATE_TO = "VIBRATE_TO";
    public static final String KEY_VIBRATE = "VIBRATE";
    public static final String KEY_VIBRATE_BLUETOOTH = "VIBRATE_BLUETOOTH";
    public static final String KEY_DISTANCE_UNIT = "DISTANCE_UNIT";
    public static final String KEY_DATE_FORMAT = "DATE_FORMAT";
    public static final String KEY_LOCKER = "LOCKER";
    public static final String KEY_BRAND_NAME = "BRAND_NAME";
    public static final String KEY_TIMEZONE = "TIMEZONE";
    public static final String KEY_SCREEN_ON_DURATION = "SCREEN_ON_DURATION";
    public static final String KEY_AMBIENT_DECO = "AMBIENT_DECO";
    public static final String KEY_SHORTCUT_HIDE = "SHORTCUT_HIDE";

    /**
     * Widget type codes are not contiguous and do not equal list positions. WEATHER is 0 yet sits
     * at position 2, and NONE is 7 yet sits at position 0. Convert with getWidgetIndex and
     * getWrappedWidget instead of using a code as an index.
     */
    public static final int WIDGET_TYPE_NONE = 7;
    public static final int WIDGET_TYPE_COMPLICATION = 8;
    public static final int WIDGET_TYPE_WEATHER = 0;
    public static final int WIDGET_TYPE_MOBILE = 1;
    public static final int WIDGET_TYPE_RUNNER = 2;
    public static final int WIDGET_TYPE_GMAIL = 4;
    public static final int WIDGET_TYPE_HEART = 6;
    public static final int WIDGET_TYPE_CALORIES = 9;
    public static final int WIDGET_TYPE_WEEK_OF_YEAR = 11;
    public static final int WIDGET_TYPE_COFFEE = 12;
    public static final int WIDGET_TYPE_WATER = 13;
    public static final int WIDGET_TYPE_DISTANCE = 10;
    public static final int WIDGET_TYPE_WATCH = 18;

    public static final String KEY_BATT_WATCH = "BATT_WATCH";
    public static final String KEY_BATT_MOBILE = "BATT_MOBILE";

    /**
     * Shortcut codes run without gaps from 0 to 11, with NONE last, and have no position table
     * like the widgets.
     */
    public static final int SHORTCUT_FLASHLIGHT = 0;
    public static final int SHORTCUT_SETTINGS = 1;
    public static final int SHORTCUT_TRANSLATE = 2;
    public static final int SHORTCUT_DESKCLOCK = 3;
    public static final int SHORTCUT_TIMER = 4;
    public static final int SHORTCUT_MAPS = 5;
    public static final int SHORTCUT_AGENDA = 6;
    public static final int SHORTCUT_GPLAY = 7;
    public static final int SHORTCUT_STOPWATCH = 8;
    public static final int SHORTCUT_FINDMYPHONE = 9;
    public static final int SHORTCUT_CUSTOM = 10;
    public static final int SHORTCUT_NONE = 11;

    /**
     * Two sets of four sku strings that differ only by a w after the sku_ prefix, followed by
     * SKU_DEBUG.
     */
    public static final String SKU_WBEER = "sku_wbeer";
    public static final String SKU_WWINE = "sku_wwine";
    public static final String SKU_WCHEESE = "sku_wcheese";
    public static final String SKU_WCANDY = "sku_wcandy";

    public static final String SKU_BEER = "sku_beer";
    public static final String SKU_WINE = "sku_wine";
    public static final String SKU_CHEESE = "sku_cheese";
    public static final String SKU_CANDY = "sku_candy";
    public static final String SKU_DEBUG = "sku_debug";

    /**
     * Maps each widget type to its position in the widget list.
     */
    private static final SparseIntArray WIDGET_WRAPPER = new SparseIntArray();

    static {
        // No widget
        WIDGET_WRAPPER.put(WIDGET_TYPE_NONE, 0);

        // Complication
        WIDGET_WRAPPER.put(WIDGET_TYPE_COMPLICATION, 1);

        // Weather
        WIDGET_WRAPPER.put(WIDGET_TYPE_WEATHER, 2);

        // Mobile battery
        WIDGET_WRAPPER.put(WIDGET_TYPE_MOBILE, 3);

        // Watch battery
        WIDGET_WRAPPER.put(WIDGET_TYPE_WATCH, 4);

        // Runner
        WIDGET_WRAPPER.put(WIDGET_TYPE_RUNNER, 5);

        // Calories Burn
        WIDGET_WRAPPER.put(WIDGET_TYPE_CALORIES, 6);

        // Distance
        WIDGET_WRAPPER.put(WIDGET_TYPE_DISTANCE, 7);

        // Gmail
        WIDGET_WRAPPER.put(WIDGET_TYPE_GMAIL, 8);

        // Heart
        WIDGET_WRAPPER.put(WIDGET_TYPE_HEART, 9);

        // Week of year
        WIDGET_WRAPPER.put(WIDGET_TYPE_WEEK_OF_YEAR, 10);

        // Coffee
        WIDGET_WRAPPER.put(WIDGET_TYPE_COFFEE, 11);

        // Water
        WIDGET_WRAPPER.put(WIDGET_TYPE_WATER, 12);
    }

    /**
     * Reverse lookup: indexOfValue scans the stored positions linearly, and keyAt returns the type
     * held at that same slot. For example, position 4 finds the entry for WIDGET_TYPE_WATCH and
     * returns 18. Positions must stay unique, because a duplicate would make this return only one
     * of the matching types.
     */
    public static int getWrappedWidget(int wrappedIndex) {
        int index = WIDGET_WRAPPER.indexOfValue(wrappedIndex);
        // SparseIntArray reports a missing value as -1, and -1 is no valid slot for keyAt. Any
        // position outside 0 to 12 therefore returns WIDGET_TYPE_NONE.
        if (index == -1) {
            return WIDGET_TYPE_NONE;
        }
        return WIDGET_WRAPPER.keyAt(index);
    }

    /**
     * Forward lookup of a type's list position. SparseIntArray.get returns 0 for a missing key,
     * and 0 is also NONE's position. So an unlisted code such as 3 or 5 lands on the empty widget
     * instead of failing, while WIDGET_TYPE_DISTANCE (10) gives 7.
     */
    public static int getWidgetIndex(int widget) {
        return WIDGET_WRAPPER.get(widget);
    }

    /**
     * The table holds 13 entries whose positions run from 0 to 12 without gaps, so this count is
     * one past the highest valid position. A new widget must take position 13 to keep that true.
     */
    public static int getWidgetsCount() {
        return WIDGET_WRAPPER.size();
    }

}
