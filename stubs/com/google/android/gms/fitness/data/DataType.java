package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Fit's data types (play-services-fitness is not served here): a name, the
 * OAuth scope that reading it needs and the field of its values.
 */
public final class DataType {

    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta",
            "https://www.googleapis.com/auth/fitness.activity.read", Field.FIELD_STEPS);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended",
            "https://www.googleapis.com/auth/fitness.activity.read", Field.FIELD_CALORIES);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta",
            "https://www.googleapis.com/auth/fitness.location.read", Field.FIELD_DISTANCE);

    private final String mReadScope;
    private final Field mField;

    private DataType(String name, String readScope, Field field) {
        // The name is dropped, and there is no getName as in the library.
        mReadScope = readScope;
        mField = field;
    }

    public String getReadScope() {
        return mReadScope;
    }

    public List<Field> getFields() {
        return Collections.singletonList(mField);
    }
}
