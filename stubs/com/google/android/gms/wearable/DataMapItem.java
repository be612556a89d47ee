// Stand-in for Google Play services' Wearable data layer (in-process, for running under Robolectric).
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap mDataMap;

    private DataMapItem(DataItem item) {
        mDataMap = DataMap.fromByteArray(item.getData());
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item);
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
