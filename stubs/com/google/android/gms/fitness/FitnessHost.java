// Stand-in for the Google Fit history service's store (play-services-fitness is not served here).
// Host hook: the host's part of a run or test records data points (type, time, value);
// HistoryClient.readDailyTotal sums those of the current day. reset() (called by ResetStatePlugin
// before each test) empties it.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public final class FitnessHost {

    static final class Point {
        final DataType type;
        final long timeMillis;
        final float value;

        Point(DataType type, long timeMillis, float value) {
            this.type = type;
            this.timeMillis = timeMillis;
            this.value = value;
        }
    }

    static final List<Point> sPoints = new ArrayList<>();

    private FitnessHost() { }

    public static synchronized void record(DataType type, long timeMillis, float value) {
        sPoints.add(new Point(type, timeMillis, value));
    }

    public static synchronized void reset() {
        sPoints.clear();
    }
}
