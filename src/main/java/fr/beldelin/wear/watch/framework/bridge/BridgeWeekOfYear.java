/*
 * Gives the week number of the current date, computed again on every get and every format instead
 * of being stored.
 */
package fr.beldelin.wear.watch.framework.bridge;

import java.util.Calendar;

/**
 * The week number of today, counted by the device's locale or by ISO 8601.
 */
public class BridgeWeekOfYear extends BridgeData<Integer, String> {
    private boolean mIso = false;

    public BridgeWeekOfYear(int value, String data) {
        super(value, data);
    }

    public void setIso(boolean iso) {
        mIso = iso;
    }

    @Override
    public Integer get() {
        Calendar calendar = Calendar.getInstance();
        if (mIso) {
            // Under ISO rules Monday starts the week and week 1 needs four days of the new year,
            // so a Friday 1 January falls in the previous year's last week.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setMinimalDaysInFirstWeek(4);
        }
        mValue = calendar.get(Calendar.WEEK_OF_YEAR);
        return mValue;
    }

    @Override
    protected Object[] getFormatArgs() {
        return new Object[]{get()};
    }
}
