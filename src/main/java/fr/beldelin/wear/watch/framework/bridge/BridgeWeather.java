/*
 * Holds a Celsius temperature, formats it in either unit, and picks a condition icon from the
 * packed code in the payload.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;

/**
 * The temperature in Celsius and, in the data, the phone's packed value: round(temperature x 10)
 * x 1000, plus the weather condition code (3 digits, with the sign of the temperature).
 */
public class BridgeWeather extends BridgeData<Float, String> {
    private int mUnit = 0;
    private TypedArray mIcons;

    public BridgeWeather(float value) {
        super(value, "");
    }

    /**
     * @param unit 0 Celsius, 1 Fahrenheit
     */
    public void setUnit(int unit) {
        mUnit = unit;
    }

    /**
     * @param icons the condition icons, by hundreds of the condition code (clouds after 800 last)
     */
    public void setBitmapArray(TypedArray icons) {
        mIcons = icons;
        mIconChanged = true;
    }

    @Override
    public void setData(String data) {
        // Only a changed payload marks the icon for rebuild, so repeated identical updates keep
        // the cached bitmap.
        if (!data.equals(mData)) {
            mIconChanged = true;
        }
        super.setData(data);
    }

    @Override
    protected Object[] getFormatArgs() {
        float temperature = (mUnit == 1) ? mValue * 9f / 5f + 32f : mValue;
        // A value of 21.5 gives 22 "C", or 70.7 rounded to 71 "F".
        return new Object[]{Math.round(temperature), mUnit == 1 ? "F" : "C"};
    }

    @Override
    protected BitmapDrawable getIconSource() {
        if (mIcons == null || hasNoPerm() || mData.isEmpty()) {
            return null;
        }
        // abs drops the sign and %1000 keeps the condition, so -32500 gives 500 and icon 5. Codes
        // above 800 take the last icon, and the index is clamped to the array length.
        int code = Math.abs(Integer.parseInt(mData)) % 1000;
        int index = (code > 800) ? mIcons.length() - 1 : code / 100;
        return (BitmapDrawable) mIcons.getDrawable(Math.min(index, mIcons.length() - 1));
    }
}
