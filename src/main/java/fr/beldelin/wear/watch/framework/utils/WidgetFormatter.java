/*
 * Maps widget type ids to format strings; adding a type again replaces its format, and an unknown
 * type falls back to "%s", which prints the value as its plain string.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.util.SparseArray;

/**
 * The text format of each widget type, "%s" for a type without one.
 */
public class WidgetFormatter {
    private final SparseArray<String> mFormats = new SparseArray<>();

    public void addFormatter(int widgetType, String format) {
        mFormats.put(widgetType, format);
    }

    public String getFormatter(int widgetType) {
        return mFormats.get(widgetType, "%s");
    }
}
