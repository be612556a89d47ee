/*
 * Plain holders for the rows of the watch settings lists. Each subclass of ConfigItemType carries
 * what its row needs, with every field but config final and set once in the constructor.
 * SettingsRecyclerViewAdapter switches on getConfigType() to choose the layout and the holder, so
 * a new kind of row needs both a subclass here and a matching constant there. Only config stays
 * writable, because AbstractSettingsActivity.onActivityResult fills or replaces it after a spinner
 * choice.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.view.View;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;

/**
 * Rows of the watch settings lists. Each getConfigType() is the view type
 * SettingsRecyclerViewAdapter picks the layout and the holder with.
 */
public class ConfigData {

    /**
     * Base of every row; the subclasses differ only in the fields they add and in the view type
     * they return.
     */
    public abstract static class ConfigItemType {
        /**
         * Config read from the data layer when the screen opened; replaced by updateItem.
         */
        public DataMap config;

        public abstract int getConfigType();
    }

    /**
     * A colour row that reads its current value from config under configKey. defaultColor,
     * colorArray and name are ints kept exactly as given, for the adapter to use.
     */
    public static class ColorConfigItem extends ConfigItemType {
        public final boolean available;
        public final String configKey;
        public final int defaultColor;
        public final int colorArray;
        public final int name;

        public ColorConfigItem(boolean available, String configKey, DataMap config, int defaultColor, int colorArray, int name) {
            this.available = available;
            this.configKey = configKey;
            this.config = config;
            this.defaultColor = defaultColor;
            this.colorArray = colorArray;
            this.name = name;
        }

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_COLOR_CONFIG;
        }
    }

    /**
     * A two-state row stored under configKey. Its defaultValue is kept as an int, not a boolean.
     */
    public static class SwitchConfigItem extends ConfigItemType {
        public final boolean available;
        public final String configKey;
        public final int defaultValue;
        public final int name;

        public SwitchConfigItem(boolean available, String configKey, DataMap config, int defaultValue, int name) {
            this.available = available;
            this.configKey = configKey;
            this.config = config;
            this.defaultValue = defaultValue;
            this.name = name;
        }

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_SWITCH_CONFIG;
        }
    }

    /**
     * A row whose value is one choice in a list. The list comes either from the int values or from
     * valuesArray. The public constructors fill exactly one of them: values is 0 when valuesArray
     * is given, and valuesArray is null otherwise. Only the third constructor can set isWidget.
     */
    public static class SpinnerConfigItem extends ConfigItemType {
        public final boolean available;
        public final String configKey;
        /**
         * For a widget spinner, the widget type code (BaseConfig.WIDGET_TYPE_*), not its list position.
         */
        public final int defaultValue;
        public final int name;
        public final int values;
        /**
         * Labels built at run time; when set, they are shown instead of the values array.
         */
        public final ArrayList<String> valuesArray;
        /**
         * Array of the images of each value, -1 for none.
         */
        public final int drawableValues;
        /**
         * The stored value is a widget type code, the list shows the widget positions.
         */
        public final boolean isWidget;

        /**
         * Fixed list from values; valuesArray stays null and isWidget false.
         */
        public SpinnerConfigItem(boolean available, String configKey, DataMap config, int defaultValue, int name, int values, int drawableValues) {
            this(available, configKey, config, defaultValue, name, values, null, drawableValues, false);
        }

        /**
         * Labels made at run time; values is left 0 and isWidget false.
         */
        public SpinnerConfigItem(boolean available, String configKey, DataMap config, int defaultValue, int name, ArrayList<String> valuesArray, int drawableValues) {
            this(available, configKey, config, defaultValue, name, 0, valuesArray, drawableValues, false);
        }

        public SpinnerConfigItem(boolean available, String configKey, DataMap config, int defaultValue, int name, int values, int drawableValues, boolean isWidget) {
            this(available, configKey, config, defaultValue, name, values, null, drawableValues, isWidget);
        }

        /**
         * The single place where every final field is assigned; the public constructors only
         * choose which of values and valuesArray is filled.
         */
        private SpinnerConfigItem(boolean available, String configKey, DataMap config, int defaultValue, int name, int values, ArrayList<String> valuesArray, int drawableValues, boolean isWidget) {
            this.available = available;
            this.configKey = configKey;
            this.config = config;
            this.defaultValue = defaultValue;
            this.name = name;
            this.values = values;
            this.valuesArray = valuesArray;
            this.drawableValues = drawableValues;
            this.isWidget = isWidget;
        }

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_SPINNER_CONFIG;
        }
    }

    /**
     * One value of the list ConfigSpinnerActivity shows.
     */
    public static class SpinnerItemConfigItem extends ConfigItemType {
        /**
         * configKey, drawableValues and isWidget are copied from the spinner row that opened the
         * list, so every line of one list carries the same three.
         */
        public final String configKey;
        public final String name;
        /**
         * Position of the value in the list.
         */
        public final int value;
        public final int drawableValues;
        public final boolean isWidget;

        /**
         * ConfigSpinnerActivity builds one of these per label, with value set to the label's
         * index. For example, the third label gets 2.
         */
        public SpinnerItemConfigItem(String configKey, DataMap config, String name, int value, int drawableValues, boolean isWidget) {
            this.configKey = configKey;
            this.config = config;
            this.name = name;
            this.value = value;
            this.drawableValues = drawableValues;
            this.isWidget = isWidget;
        }

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_SPINNER_ITEM_CONFIG;
        }
    }

    /**
     * A text row whose content is kept as an int for the adapter to show.
     */
    public static class HelperConfigItem extends ConfigItemType {
        public final String configKey;
        public final int content;

        public HelperConfigItem(String configKey, DataMap config, int content) {
            this.configKey = configKey;
            this.config = config;
            this.content = content;
        }

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_HELPER_CONFIG;
        }
    }

    /**
     * A helper text placed under the row it explains.
     */
    public static class InnerHelperConfigItem extends HelperConfigItem {

        /**
         * It adds no field. getConfigType is its only difference from HelperConfigItem, so how it
         * looks is decided entirely in the adapter.
         */
        public InnerHelperConfigItem(String configKey, DataMap config, int content) {
            super(configKey, config, content);
        }

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_INNERHELPER_CONFIG;
        }
    }

    /**
     * Carries no key and no config; the only behaviour it brings is the listener it is given.
     */
    public static class ButtonConfigItem extends ConfigItemType {
        public final int content;
        public final View.OnClickListener listener;

        public ButtonConfigItem(int content, View.OnClickListener listener) {
            this.content = content;
            this.listener = listener;
        }

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_BUTTON_CONFIG;
        }
    }

    /**
     * The same as ButtonConfigItem plus available, and it returns its own view type.
     */
    public static class RowButtonConfigItem extends ConfigItemType {
        public final boolean available;
        public final int content;
        public final View.OnClickListener listener;

        public RowButtonConfigItem(boolean available, int content, View.OnClickListener listener) {
            this.available = available;
            this.content = content;
            this.listener = listener;
        }

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_ROWBUTTON_CONFIG;
        }
    }

    /**
     * A text field row for the string stored under configKey; content is an int kept for the
     * adapter.
     */
    public static class EditConfigItem extends ConfigItemType {
        public final boolean available;
        public final String configKey;
        public final int content;
        /**
         * Shown when the key is absent, and written back by the reset button.
         */
        public final String editorValue;

        public EditConfigItem(boolean available, String configKey, DataMap config, int content, String editorValue) {
            this.available = available;
            this.configKey = configKey;
            this.config = config;
            this.content = content;
            this.editorValue = editorValue;
        }

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_EDIT_CONFIG;
        }
    }

    /**
     * A read-only line of log text with no key and no config; type is one of the LOG_TYPE_*
     * values.
     */
    public static class LogConfigItem extends ConfigItemType {
        /**
         * 0, 1 and 2 in rising severity. The constructor does not check type, so any other int is
         * kept as it is.
         */
        public static final int LOG_TYPE_DEBUG = 0;
        public static final int LOG_TYPE_WARNING = 1;
        public static final int LOG_TYPE_ERROR = 2;

        public final String content;
        public final int type;

        public LogConfigItem(String content, int type) {
            this.content = content;
            this.type = type;
        }

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_LOG_CONFIG;
        }
    }
}
