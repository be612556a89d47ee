/*
 * Base holder for one widget's data: a typed value, a raw payload, a received flag and an icon.
 * getAsText renders the value through getFormatArgs, and getBitmap renders the icon through
 * getIconSource; subclasses override these two hooks to change formatting and icon choice.
 * mIconChanged tells widgets when to call getBitmap again.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import fr.beldelin.wear.watch.framework.utils.Utils;

/**
 * The data behind a widget type: its value, the raw payload it came with, whether it has been
 * received yet, and its icon.
 */
public class BridgeData<T, S> {
    /**
     * Text of a value not received yet
     */
    public static final String NO_VALUE = "--";
    /**
     * Text of a value the phone has no permission to read
     */
    public static final String NO_PERMISSION = "?";

    protected T mValue;
    protected S mData;
    /**
     * Only setSynched touches this flag and it only sets true, so once a value is received it
     * never shows as missing again.
     */
    private boolean mSynched = false;

    private BitmapDrawable mIconSource;
    /**
     * Set when the icon changes, so the widgets rebuild their cached bitmap
     */
    protected boolean mIconChanged = true;

    public BridgeData(T value, S data) {
        mValue = value;
        mData = data;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }

    public void setData(S data) {
        mData = data;
    }

    /**
     * Marks the value as received
     */
    public void setSynched() {
        mSynched = true;
    }

    /**
     * True when the phone answered that it has no permission for this data
     */
    public boolean hasNoPerm() {
        // Checks for the substring in the payload's text, so any payload containing "noperm"
        // counts, whatever its type.
        return mData != null && mData.toString().contains("noperm");
    }

    public void setBitmapInfo(BitmapDrawable icon) {
        mIconSource = icon;
        mIconChanged = true;
    }

    /**
     * @param format the widget type's format, "%s" when null
     */
    public String getAsText(String format) {
        // The received check comes first, so an unreceived value shows "--" even if its payload
        // says there is no permission.
        if (!mSynched) {
            return NO_VALUE;
        }
        if (hasNoPerm()) {
            return NO_PERMISSION;
        }
        return String.format(format == null ? "%s" : format, getFormatArgs());
    }

    /**
     * The values the widget format is filled with
     */
    protected Object[] getFormatArgs() {
        return new Object[]{mValue};
    }

    public boolean needIconRefresh() {
        return mIconChanged;
    }

    /**
     * The icon scaled by the given factor, or null without icon
     */
    public Bitmap getBitmap(float scale) {
        // The flag is cleared before the icon is looked up, so a missing icon also counts as
        // refreshed.
        mIconChanged = false;
        BitmapDrawable source = getIconSource();
        return source == null ? null : Utils.createScaledBitmap(source.getBitmap(), scale);
    }

    protected BitmapDrawable getIconSource() {
        return mIconSource;
    }

    @Override
    public String toString() {
        return "value=" + mValue + " data=" + mData + " synched=" + mSynched;
    }
}
