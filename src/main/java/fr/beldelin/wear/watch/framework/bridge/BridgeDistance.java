/*
 * Holds a distance in metres and formats it with one decimal in km or mi, always with a dot as the
 * separator; for example 5000 gives "5.0","km" or "3.1","mi".
 */
package fr.beldelin.wear.watch.framework.bridge;

import java.util.Locale;

/**
 * A distance in metres, shown in kilometres or miles.
 */
public class BridgeDistance extends BridgeData<Integer, String> {
    private int mUnit = 0;

    public BridgeDistance(int value, String data) {
        super(value, data);
    }

    /**
     * @param unit 0 kilometres, 1 miles
     */
    public void setUnit(int unit) {
        mUnit = unit;
    }

    @Override
    protected Object[] getFormatArgs() {
        float distance = mValue / ((mUnit == 1) ? 1609.344f : 1000f);
        return new Object[]{String.format(Locale.US, "%.1f", distance), mUnit == 1 ? "mi" : "km"};
    }
}
