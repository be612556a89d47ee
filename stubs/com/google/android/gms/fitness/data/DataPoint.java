// Stand-in for Google Fit's data point (play-services-fitness is not served here): the value of
// its type's one field.
package com.google.android.gms.fitness.data;

public final class DataPoint {

    private final Value mValue;

    public DataPoint(float value) {
        mValue = new Value(value);
    }

    public Value getValue(Field field) {
        // The field argument is ignored.
        return mValue;
    }
}
