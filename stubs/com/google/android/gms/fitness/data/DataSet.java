// Stand-in for Google Fit's data set (play-services-fitness is not served here): the points a
// history read returned.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class DataSet {

    private final List<DataPoint> mPoints;

    /** @param point the one point of the set, or null for an empty set */
    public DataSet(DataPoint point) {
        mPoints = point == null ? Collections.emptyList() : Collections.singletonList(point);
    }

    public List<DataPoint> getDataPoints() {
        return mPoints;
    }

    public boolean isEmpty() {
        return mPoints.isEmpty();
    }
}
