package com.google.android.gms.fitness.data;

/**
 * Stand-in for Google Fit's data types (play-services-fitness is not served here): a name and the
 * OAuth scope that reading it needs.
 */
public final class DataType {

    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta",
            "https://www.googleapis.com/auth/fitness.activity.read");
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended",
            "https://www.googleapis.com/auth/fitness.activity.read");
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta",
            "https://www.googleapis.com/auth/fitness.location.read");

    private final String mReadScope;

    private DataType(String name, String readScope) {
        mReadScope = readScope;
    }

    public String getReadScope() {
        return mReadScope;
    }
}
